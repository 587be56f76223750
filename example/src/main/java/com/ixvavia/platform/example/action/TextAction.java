/*
 * Text actions. hello builds a greeting, and upload reads the multipart part named "file" together
 * with the note parameter. login puts a DemoUser into the session under User.KEY_IN_SESSION, so
 * later calls see a signed-in user with the given roles.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.annotation.response.Text;
import com.ixvavia.platform.component.mvc.context.FileUploaded;
import com.ixvavia.platform.component.mvc.framework.WebAction;
import com.ixvavia.platform.example.DemoUser;

/** Text responses: a greeting, a multipart upload read through getFileUploadedMap(), and the sign-in. */
@URI(path = "/text/*", portal = true)
public class TextAction extends WebAction {

	private String text;

	public String getText() {
		return text;
	}

	@Action(description = "Says hello", responses = @Response(text = @Text))
	public String hello(String name) {
		text = "Hello " + name;
		return SUCCESS;
	}

	@Action(responses = @Response(text = @Text))
	public String upload() throws Exception {
		// A request without a part named "file" leaves file null, and the next line then throws
		// NullPointerException.
		FileUploaded file = request.getFileUploadedMap().get("file");
		// e.g. a.txt containing "hi" with note=n gives "a.txt: hi (n)"; the content is decoded as
		// UTF-8.
		text = file.getFileName() + ": " + new String(file.getContent(), "UTF-8") + " (" + request.getRequestParameter("note") + ")";
		return SUCCESS;
	}

	@Action(description = "Signs a user in with comma-separated roles", responses = @Response(text = @Text))
	public String login(String userId, String roles) {
		// roles "admin,user" becomes {"admin", "user"}; a missing roles parameter throws
		// NullPointerException before any user is stored.
		request.getSessionContext().add(User.KEY_IN_SESSION, new DemoUser(userId, roles.split(",")));
		text = "signed in " + userId;
		return SUCCESS;
	}
}
