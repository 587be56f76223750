package com.ixvavia.platform.example.extra;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Text;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** The action of the module shipped as extra.zip, loaded through Framework.loadModule. */
@URI(path = "/extra/*", portal = true)
public class ExtraAction extends WebAction {

	private String text;

	public String getText() {
		return text;
	}

	@Action(responses = @Response(text = @Text))
	public String ping() {
		// moduleContext names the module that loaded this class; for extra.zip the test expects
		// "pong from module extra".
		text = "pong from module " + moduleContext.getModule().getName();
		return SUCCESS;
	}
}
