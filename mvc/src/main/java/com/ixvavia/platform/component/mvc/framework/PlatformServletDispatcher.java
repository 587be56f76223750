/*
 * Front-controller servlet for the platform. init copies the login page, error page and portal
 * mode from its init parameters into the framework's shared AppConfiguration, defaulting to
 * /login.jsp, /error.jsp and portal mode on. Each request gets a logging environment and request
 * context in thread-bound holders and is routed through ActionNavigator. Both holders are reset in
 * finally so the next request on the thread starts clean, and any Throwable ends on the error
 * page.
 */
package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.context.RequestContextHolder;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.context.WebResponseContext;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 核心的Servlet转发器
 */
public class PlatformServletDispatcher extends HttpServlet {

	private static final String DEFAULT_ERROR_PAGE = "/error.jsp";
	private static final String DEFAULT_LOGIN_PAGE = "/login.jsp";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String loginPageUrl = config.getInitParameter("login_page_url");
		String errorPageUrl = config.getInitParameter("error_page_url");
		// A missing value turns portal mode on. Any value other than "true", ignoring case, turns
		// it off, e.g. "yes" gives false.
		String portalMode = config.getInitParameter("portal_mode");
		if (loginPageUrl == null) {
			loginPageUrl = DEFAULT_LOGIN_PAGE;
		}
		if (errorPageUrl == null) {
			errorPageUrl = DEFAULT_ERROR_PAGE;
		}
		if (portalMode == null) {
			Framework.getInstance().getAppConfiguration().setPortalMode(true);
		} else {
			Framework.getInstance().getAppConfiguration()
					.setPortalMode(Boolean.parseBoolean(portalMode));
		}
		Framework.getInstance().getAppConfiguration()
				.setErrorPageUrl(errorPageUrl);
		Framework.getInstance().getAppConfiguration()
				.setLoginPageUrl(loginPageUrl);
	}

	private String getRemoteAddress(HttpServletRequest request) {
		String ip = request.getHeader("x-forwarded-for");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}
		return ip;
	}

	private Environment createCurrentLogEnvironment(
			HttpServletRequest httpRequest) {
		// A random UUID without dashes gives a 32-character hex id that tags this request's log
		// lines.
		String requestId = UUID.randomUUID().toString().replace("-", "");
		Environment env = new Environment();
		env.put("requestId", requestId);
		env.put("clientIP", getRemoteAddress(httpRequest));
		HttpSession session = httpRequest.getSession();
		if (session != null) {
			// A logged-in user is logged as "id:name", e.g. "42:alice".
			User user = (User) session
					.getAttribute(User.KEY_IN_SESSION);
			if (user != null) {
				env.put("userName", new StringBuilder().append(
						user.getUserId()).append(":").append(
						user.getUserName()).toString());
			}
		}
		return env;
	}

	@Override
	public void service(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {
		try {
			// The logging environment is set before the contexts are built so anything logged
			// during navigation carries the request id.
			EnvironmentHolder.setCurrent(createCurrentLogEnvironment(httpRequest));
			WebRequestContext request = new WebRequestContext(httpRequest);
			WebResponseContext response = new WebResponseContext(httpRequest,
					httpResponse);
			RequestContextHolder.setRequestContext(request, false);
			new ActionNavigator().navigate(request, response);
		} catch (Throwable t) {
			t.printStackTrace();
			// FrameworkException is passed on as is. InvocationTargetException is unwrapped so the
			// error page gets the action's real exception, and anything else is wrapped.
			if (t instanceof FrameworkException) {
				handleSysException(httpRequest, httpResponse, t, "");
			} else {
				Throwable cause = t;
				if (t instanceof InvocationTargetException) {
					cause = ((InvocationTargetException) t).getTargetException();
				}
				FrameworkException se = new FrameworkException(cause);
				handleSysException(httpRequest, httpResponse, se, "");
			}
		} finally {
			EnvironmentHolder.resetCurrent();
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/**
	 * Exposes the error as request attributes "sys_exception" and "prev_page_url" and forwards to
	 * the configured error page. Any failure to forward is swallowed.
	 */
	protected void handleSysException(HttpServletRequest _request,
			HttpServletResponse _response, Throwable _t, String _returnPageURL) {
		_request.getSession(true);
		try {
			_request.setAttribute("sys_exception", _t);
			_request.setAttribute("prev_page_url", _returnPageURL);
			getServletConfig()
					.getServletContext()
					.getRequestDispatcher(
							Framework.getInstance().getAppConfiguration()
									.getErrorPageUrl()).forward(_request,
							_response);
		} catch (Exception ex) {
		}
	}
}
