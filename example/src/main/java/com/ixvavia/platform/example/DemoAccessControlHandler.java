package com.ixvavia.platform.example;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.security.AccessControlHandler;

import java.util.Arrays;

/** The application's permission rule: role "admin" may call every action, other users only "view". */
@Activate
public class DemoAccessControlHandler implements AccessControlHandler {

	public int getPriority() {
		return 1;
	}

	public boolean checkPermission(User user, String mappingUri, String action) {
		return Arrays.asList(user.getRoleIds()).contains("admin") || "view".equals(action);
	}
}
