/*
 * Records when each interceptor runs by appending a "name.before" or "name.after" step to the
 * X-Trace response header, with steps separated by commas. The order of steps in the response
 * shows the order in which the interceptors ran. First accepts every URL; Second accepts only URLs
 * under /json/.
 */
package com.ixvavia.platform.example;

import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.context.WebResponseContext;
import com.ixvavia.platform.component.mvc.interceptor.ActionInterceptor;

import javax.servlet.http.HttpServletResponse;

/** The application's interceptors: each appends "name.before" / "name.after" to the X-Trace response header. */
public abstract class TraceInterceptor implements ActionInterceptor {

	private final String name;
	private final int priority;

	protected TraceInterceptor(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isAccept(String url) {
		return true;
	}

	public void beforeAction(WebRequestContext request, WebResponseContext response) {
		trace(response, name + ".before");
	}

	public void afterAction(WebRequestContext request, WebResponseContext response) {
		trace(response, name + ".after");
	}

	/**
	 * Reads the header back so each step extends the list: first.before followed by second.before
	 * gives "first.before,second.before".
	 */
	private void trace(WebResponseContext response, String step) {
		HttpServletResponse http = response.getHttpResponse();
		String trace = http.getHeader("X-Trace");
		http.setHeader("X-Trace", trace == null ? step : trace + "," + step);
	}

	/** Runs first (priority 1) on every action. */
	public static class First extends TraceInterceptor {
		public First() {
			super("first", 1);
		}
	}

	/** Runs second (priority 2), on the /json actions only. */
	public static class Second extends TraceInterceptor {
		public Second() {
			super("second", 2);
		}

		@Override
		public boolean isAccept(String url) {
			// Only paths that start with "/json/" match; "/json" without the slash does not.
			return url.startsWith("/json/");
		}
	}
}
