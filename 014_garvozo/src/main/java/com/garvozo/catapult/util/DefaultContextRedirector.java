/*
 * Servlet that answers GET requests. A robots.txt path gets a plain-text rule that disallows all
 * crawlers, and any other path is redirected to /main.
 */
package com.garvozo.catapult.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultContextRedirector extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		// equals is called on the constant, so a null path info does not fail here and falls
		// through to the redirect.
		if ("/robots.txt".equals(path)) {
			resp.setContentType("text/plain");
			resp.getWriter().println("User-agent: *");
			resp.getWriter().println("Disallow: /");
			resp.getWriter().close();
		} else {
			resp.sendRedirect("/main");
		}
	}
	
}
