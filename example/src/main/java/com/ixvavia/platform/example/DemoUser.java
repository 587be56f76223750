/*
 * Holds a user id and its role ids; the user name is the id itself, and the organisation is always
 * "demo".
 */
package com.ixvavia.platform.example;

import com.ixvavia.platform.component.mvc.User;

/** The application's signed-in user, kept in the session under User.KEY_IN_SESSION. */
public class DemoUser implements User {

	private String userId;
	/**
	 * Returned as given, without copying, so the permission check sees exactly the roles passed in
	 * at sign-in.
	 */
	private String[] roleIds;

	public DemoUser(String userId, String[] roleIds) {
		this.userId = userId;
		this.roleIds = roleIds;
	}

	public String getUserId() {
		return userId;
	}

	public String getOrgId() {
		return "demo";
	}

	public String getUserName() {
		return userId;
	}

	public String[] getRoleIds() {
		return roleIds;
	}
}
