/*
 * Answers every HTTP method with status 500 and a UTF-8 text body built from two request
 * attributes.
 */
package com.ixvavia.platform.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The error page (error_page_url): shows the sys_exception message and prev_page_url the dispatcher forwards. */
public class ErrorServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Without sys_exception the message part is empty; a missing prev_page_url attribute
		// prints as "null".
		Throwable t = (Throwable) request.getAttribute("sys_exception");
		response.setStatus(500);
		// The content type is set before getWriter is called, so the writer encodes in UTF-8.
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write("error: " + (t == null ? "" : t.getMessage()) + "\nprev_page_url: "
				+ request.getAttribute("prev_page_url"));
	}
}
