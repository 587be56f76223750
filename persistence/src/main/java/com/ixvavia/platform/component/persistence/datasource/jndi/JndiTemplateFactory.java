/*
 * Hands out JndiTemplate instances for WebLogic, WebSphere, JBoss, caller-supplied properties or
 * the default environment, caching each in a static map so repeated requests for the same server
 * return the same template. Server-specific methods build properties from a fixed initial context
 * factory class and a provider URL made of scheme, host and port; the no-arg variants pass a
 * default host and port. Every method is synchronized on the class, so each check-then-put on the
 * shared map runs under one lock, and the no-arg variants re-enter it.
 */
package com.ixvavia.platform.component.persistence.datasource.jndi;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * 用于获取Weblogic,JBOSS,WebSphere的JndiTemplate
 * 
 */
public class JndiTemplateFactory {

	/**
	 * 保存缓存JndiTemplate
	 */
	private static final Map<String, JndiTemplate> templates = new HashMap<String, JndiTemplate>();

	/**
	 * WebLogic Jndi初始化类
	 */
	private static final String WL_INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
	/**
	 * WebSphere Jndi初始化类
	 */
	private static final String WS_INITIAL_CONTEXT_FACTORY = "com.ibm.websphere.naming.WsnInitialContextFactory";
	/**
	 * JBoss Jndi初始化类
	 */
	private static final String JB_INITIAL_CONTEXT_FACTORY = "org.jnp.interfaces.NamingContextFactory";

	private static final String WEBLOGIC_KEY = "WEBLOGIC";

	private static final String WEBSPHERE_KEY = "WEBSPHERE";

	private static final String JBOSS_KEY = "JBOSS";

	private static final String NOTSPEC_KEY = "OTHERS";

	private static JndiTemplate defaultJndiTemplate = null;

	/**
	 * 按主机和端口获取Weblogic的JndiTemplate
	 */
	public static synchronized JndiTemplate getWeblogicTemplate(String host, int port) {
		// Key is prefix plus host plus port, e.g. "WEBLOGIClocalhost7001".
		String key = WEBLOGIC_KEY + host + port;
		if (!templates.containsKey(key)) {
			Properties props = new Properties();
			// The Properties is new and empty, so getProperty always returns the WebLogic class
			// given as its default.
			props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, WL_INITIAL_CONTEXT_FACTORY));
			props.put(Context.PROVIDER_URL, "t3://" + host + ":" + port);
			templates.put(key, new JndiTemplate(props));
		}
		return templates.get(key);
	}

	/**
	 * 获取Weblogic默认配置的JndiTemplate
	 */
	public static synchronized JndiTemplate getWeblogicTemplate() {
		// Shares its cache entry with an explicit call for "localhost" and 7001.
		return getWeblogicTemplate("localhost", 7001);
	}

	/**
	 * 按主机和端口获取WebSphere的JndiTemplate
	 */
	public static synchronized JndiTemplate getWebSphereTemplate(String host, int port) {
		String key = WEBSPHERE_KEY + host + port;
		if (!templates.containsKey(key)) {
			Properties props = new Properties();
			props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, WS_INITIAL_CONTEXT_FACTORY));
			props.put(Context.PROVIDER_URL, "iiop://" + host + ":" + port);
			templates.put(key, new JndiTemplate(props));
		}
		return templates.get(key);
	}

	/**
	 * 获取WebSphere默认配置的JndiTemplate
	 */
	public static synchronized JndiTemplate getWebSphereTemplate() {
		return getWebSphereTemplate("localhost", 2809);
	}

	/**
	 * 按主机和端口获取JBoss的JndiTemplate
	 */
	public static synchronized JndiTemplate getJBossTemplate(String host, int port) {
		String key = JBOSS_KEY + host + port;
		if (!templates.containsKey(key)) {
			Properties props = new Properties();
			props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, JB_INITIAL_CONTEXT_FACTORY));
			props.put(Context.PROVIDER_URL, "jnp://" + host + ":" + port);
			templates.put(key, new JndiTemplate(props));
		}
		return templates.get(key);
	}

	/**
	 * 获取JBoss默认配置的JndiTemplate
	 */
	public static synchronized JndiTemplate getJBossTemplate() {
		return getJBossTemplate("localhost", 1099);
	}

	/**
	 * 获取用户已配置的JndiTemplate
	 */
	public static synchronized JndiTemplate getCommonTemplate(Properties props) {
		if (props != null) {
			String url = (String) props.get(Context.PROVIDER_URL);
			// Only the provider URL forms the key, so a later call with the same URL but other
			// settings gets the first template; a missing URL yields the key "OTHERSnull".
			String key = NOTSPEC_KEY + url;
			if (!templates.containsKey(key)) {
				templates.put(key, new JndiTemplate(props));
			}
			return templates.get(key);
		}
		// A null props argument falls back to the shared default template.
		return getDefaultJndiTemplate();
	}

	/**
	 * 获取日常用默认JndiTemplate
	 */
	public static synchronized JndiTemplate getDefaultJndiTemplate() {
		// Created on first request and reused afterwards.
		if (defaultJndiTemplate == null) {
			defaultJndiTemplate = new JndiTemplate();
		}
		return defaultJndiTemplate;
	}

}
