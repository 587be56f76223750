/*
 * Plain mutable holder of seven settings with no defaults and no checks: each getter returns
 * whatever the last setter stored, and values are null or false until set.
 */
package com.ixvavia.platform.component.mvc.config;

/**
 * Settings of the running web application: filled from web.xml by FrameworkContextLoader and
 * PlatformServletDispatcher, read by the navigator and the module handlers.
 */
public class AppConfiguration {

	/**
	 * Filesystem path of the deployed web application, as opposed to the URL paths below.
	 */
	private String warRealPath;
	private String servletPath;
	private String webContextPath;
	private String appName;
	/**
	 * False until a setter turns it on.
	 */
	private boolean portalMode;
	/**
	 * Null until set; readers must handle a missing value.
	 */
	private String errorPageUrl;
	private String loginPageUrl;

	public String getWarRealPath() {
		return warRealPath;
	}

	public void setWarRealPath(String warRealPath) {
		this.warRealPath = warRealPath;
	}

	public String getServletPath() {
		return servletPath;
	}

	public void setServletPath(String servletPath) {
		this.servletPath = servletPath;
	}

	public String getWebContextPath() {
		return webContextPath;
	}

	public void setWebContextPath(String webContextPath) {
		this.webContextPath = webContextPath;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isPortalMode() {
		return portalMode;
	}

	public void setPortalMode(boolean portalMode) {
		this.portalMode = portalMode;
	}

	public String getErrorPageUrl() {
		return errorPageUrl;
	}

	public void setErrorPageUrl(String errorPageUrl) {
		this.errorPageUrl = errorPageUrl;
	}

	public String getLoginPageUrl() {
		return loginPageUrl;
	}

	public void setLoginPageUrl(String loginPageUrl) {
		this.loginPageUrl = loginPageUrl;
	}
}
