package com.ixvavia.platform.component.mvc.security;

import com.ixvavia.platform.component.common.extension.SPI;
import com.ixvavia.platform.component.mvc.User;

@SPI
public interface AccessControlHandler {

	/**
	 * 优先级
	 * @return 优先级取值，正整数
	 */
	int getPriority();
	
	/**
	 * 校验是否允许动作
	 * @param user 当前登录用户信息
	 * @param mappingUri 请求的mapping uri
	 * @param action 请求的action
	 * @return true 允许 false 拒绝
	 */
	boolean checkPermission(User user, String mappingUri, String action);
}
