/*
 * Checks JMX login credentials against a configured username and password, with an optional super
 * user name, and returns a Subject that carries the configured user as a JMXPrincipal. When no
 * username is configured, any two-element credential passes. One Subject is created lazily and
 * reused for every successful login, so its principal set holds at most the configured name.
 */
package com.ixvavia.platform.component.cluster.managent.impl;

import com.ixvavia.platform.component.cluster.managent.ManagementRuntimeException;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/** 
 * <p>Description: [JMXAuthenticator 自定义实现]</p>
 */

public class ManagementAuthenticator implements JMXAuthenticator {

	private String username = null;

	private String password = null;

	private Subject subject = null;
	
	public static final String SUPER_USER = "__cap__super__jmx__user";

	private String superUserName = null;
	
	/**
	 * 获取特权账号
	 * @return
	 *
	 */
	public String getSuperUser() {
		return this.superUserName;
	}

	/**
	 * 设置超级用户
	 * @param userName
	 *
	 */
	public void setSuperUser(String userName) {
		this.superUserName = userName;
	}

	/**
	 * 校验账户，即使用用户名密码登录，可以对RMI请求进行控制
	 */
	@Override
	public Subject authenticate(Object credentials) {

		// Credentials must be a String array of username then password; any other type fails this
		// cast with ClassCastException.
		String[] aCredentials = (String[]) credentials;

		if (aCredentials.length != 2) {
			// Covers arrays that are too short or too long, e.g. a username with no password
			// element.
			throw new ManagementRuntimeException(
					"Credentials information is not right, Authenticate fail!");
		}

		if (this.validate(aCredentials[0], aCredentials[1])) {
			if (subject == null) {
				subject = new Subject();
			}

			// The principal always names the configured user, not the name the client sent, so a
			// super user login yields that same principal.
			if (this.username != null) {
				JMXPrincipal userPrincipal = new JMXPrincipal(this.username);
				// Because the subject is shared, this check keeps repeated logins from adding the
				// same principal again.
				if (!subject.getPrincipals().contains(userPrincipal)) {
					subject.getPrincipals().add(userPrincipal);
				}
			}

			return subject;

		} else {
			// The {0} placeholder is filled with the client's username, not the password.
			throw new ManagementRuntimeException(
					"Authenticate[username={0}] fail!",
					new Object[] { aCredentials[0] });
		}

	}

	/**
	 * Order matters: a null configured username accepts anyone before the super user check runs;
	 * the super user is matched by name and then checked against the same password as the
	 * configured user; anyone else needs an exact name match, and a null configured password
	 * accepts any password.
	 */
	private boolean validate(String usernameClient, String passwordClient) {

		if (this.username == null) {
			return true;
		}

		if (this.superUserName != null
				&& this.superUserName.equals(usernameClient)) {
			// the super user signs in with the configured password
			return this.password == null || this.password.equals(passwordClient);
		}

		if (!this.username.equals(usernameClient)) {
			return false;
		}

		if (this.password != null && !this.password.equals(passwordClient)) {
			return false;
		}

		return true;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
