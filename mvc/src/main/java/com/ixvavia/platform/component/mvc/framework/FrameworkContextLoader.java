/*
 * Servlet context listener that boots the framework from the web application's own web.xml. On
 * startup it parses web.xml with Jsoup and finds the servlet whose class is
 * PlatformServletDispatcher. It reads that servlet's server_home and repository_class_prefixs init
 * parameters and derives a servlet path from its URL mapping. It then resolves and checks the
 * server home, fills an AppConfiguration and a global Environment, and starts the Framework
 * singleton; when the context is destroyed it stops it.
 */
package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.mvc.config.AppConfiguration;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 框架上下文加载器
 */
public class FrameworkContextLoader implements ServletContextListener {

	/**
	 * A value of "." selects the /WEB-INF/server folder inside the deployed application.
	 */
	private static final String KEY_SERVER_HOME = "server_home";
	private static final String KEY_REPOSITORY_CLASS_PREFIXS = "repository_class_prefixs";
	/**
	 * Map key for the path derived from the servlet mapping; it is not read from an init-param.
	 */
	private static final String KEY_SERVLET_PATH = "servletPath";
	private static final String ELEMENT_INIT_PARAM = "init-param";
	private static final String ELEMENT_SERVLET_CLASS = "servlet-class";
	private static final String ELEMENT_SERVLET = "servlet";
	private static final String ELEMENT_SERVLET_NAME = "servlet-name";
	private static final String ELEMENT_SERVLET_MAPPING = "servlet-mapping";
	private static final String ELEMENT_URL_PATTERN = "url-pattern";
	private static final String SERVER_HOME = "/WEB-INF/server";
	private static final String PATH_WEB_XML = "/WEB-INF/web.xml";

	/**
	 * The real path is normalized first: backslashes become slashes, it is URL-decoded and a
	 * trailing slash is dropped. For example "C:\apps\shop%20a\" becomes "C:/apps/shop a".
	 */
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		String realPath = context.getRealPath("/");
		realPath = realPath.replace("\\", "/");
		try {
			realPath = URLDecoder.decode(realPath, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		if (realPath.endsWith("/")) {
			realPath = realPath.substring(0, realPath.length() - 1);
		}
		String webXmlFile = new StringBuilder(realPath).append(PATH_WEB_XML)
				.toString();
		Map<String, String> parameters = parseParameters(webXmlFile);
		String serverHome = parameters.get(KEY_SERVER_HOME);
		String servletPath = parameters.get(KEY_SERVLET_PATH);
		String repositoryClassPrefixs = parameters
				.get(KEY_REPOSITORY_CLASS_PREFIXS);
		// Startup cannot go on without a server home, so a missing init-param aborts context
		// initialization.
		if (serverHome == null) {
			throw new FrameworkException("Unknow server_home path in web.xml!");
		}
		// For example, real path /srv/webapps/shop gives /srv/webapps/shop/WEB-INF/server.
		if (serverHome.equals(".")) {
			serverHome = new StringBuilder(realPath).append(SERVER_HOME)
					.toString();
		}
		File homeFile = new File(serverHome);
		if (!homeFile.exists()) {
			throw new FrameworkException(new StringBuilder(
					"Server home directory (").append(serverHome).append(")")
					.append(" not exist!").toString());
		}
		Framework.FRAMEWORK_HOME = serverHome;
		AppConfiguration appConfiguration = new AppConfiguration();
		appConfiguration.setWarRealPath(realPath);
		appConfiguration.setServletPath(servletPath);
		// The last path segment, e.g. "shop" from /srv/webapps/shop, serves as both the web
		// context path and the app name.
		String contextName = StringUtils.substringAfterLast(realPath, "/");
		appConfiguration.setWebContextPath(contextName);
		appConfiguration.setAppName(contextName);

		// Installed before start so code running during startup can read the app name, home and
		// log directory (serverHome + "/logs").
		Environment env = new Environment();
		env.put("com.ixvavia.platform.appname", contextName);
		env.put("com.ixvavia.platform.home", serverHome);
		env.put("com.ixvavia.platform.logger.storepath", new StringBuilder(serverHome).append(
				"/logs").toString());
		// Added only when non-blank, so an empty init-param leaves the key out.
		if (StringUtils.isNotNullAndBlank(repositoryClassPrefixs)) {
			env.put("repository.class.prefixs", repositoryClassPrefixs);
		}
		EnvironmentHolder.setEnvironment(env);
		Framework.getInstance().setAppConfiguration(appConfiguration);

		Framework.getInstance().start(event);
	}

	/**
	 * Jsoup's HTML parser places the web.xml elements under body, so tag-name selectors find them.
	 * Each init-param's first child is taken as the name and its second as the value. Any
	 * exception is printed and whatever was collected so far is returned.
	 */
	private Map<String, String> parseParameters(String fileName) {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			Document document = Jsoup.parse(new File(fileName), "utf-8");
			Element webappElement = document.body();
			Iterator<Element> servletIterator = webappElement
					.select(ELEMENT_SERVLET).iterator();
			String platformServletName = null;
			while (servletIterator.hasNext()) {
				Element servletElement = servletIterator.next();
				Iterator<Element> servletClassIterator = servletElement.select(
						ELEMENT_SERVLET_CLASS).iterator();
				while (servletClassIterator.hasNext()) {
					Element servletClassElement = servletClassIterator.next();
					// Only an exact match of the servlet-class text counts; if several servlets
					// match, the later one's name and parameters win.
					if (servletClassElement.text().equals(
							PlatformServletDispatcher.class.getName())) {
						platformServletName = servletElement.select(
								ELEMENT_SERVLET_NAME).text();
						Iterator<Element> paramIterator = servletElement
								.select(ELEMENT_INIT_PARAM).iterator();
						while (paramIterator.hasNext()) {
							Element paramElement = paramIterator.next();
							if (paramElement.child(0).text()
									.equals(KEY_SERVER_HOME)) {
								parameters.put(KEY_SERVER_HOME, paramElement
										.child(1).text());
								continue;
							}
							if (paramElement.child(0).text()
									.equals(KEY_REPOSITORY_CLASS_PREFIXS)) {
								parameters.put(KEY_REPOSITORY_CLASS_PREFIXS,
										paramElement.child(1).text());
								continue;
							}
						}
					}
				}
			}
			Iterator<Element> servletMappingIterator = webappElement.select(
					ELEMENT_SERVLET_MAPPING).iterator();
			while (servletMappingIterator.hasNext()) {
				Element servletMappingElement = servletMappingIterator.next();
				if (platformServletName != null
						&& servletMappingElement.select(ELEMENT_SERVLET_NAME)
								.text().equals(platformServletName)) {
					String urlPattern = servletMappingElement.select(
							ELEMENT_URL_PATTERN).text();
					if (urlPattern.equals("/*") || urlPattern.equals("*.action")) {
						parameters.put(KEY_SERVLET_PATH, "");
					} else if (urlPattern.endsWith("/*")) {
						parameters.put(KEY_SERVLET_PATH, StringUtils
								.substringBeforeLast(urlPattern, "/"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parameters;
	}

	/**
	 * Stops the shared framework instance that contextInitialized started.
	 */
	public void contextDestroyed(ServletContextEvent event) {
		Framework.getInstance().stop(event);
	}
}
