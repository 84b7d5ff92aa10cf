/*
 * Answers a GET by redirecting based on the gateway's state. It sends clients to /web/waiting
 * while the gateway is not RUNNING. Once it is running, it sends them to the configured homepage
 * URL, or to /web/home when none is set or the setting names a Start page.
 */
package com.garvozo.ignition.gateway.bootstrap;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that redirects the gateway root URL to the configured homepage, /web/home,
 * or /web/waiting while the gateway is not running.
 *
 */
public class StartupServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The gateway is looked up once, when the servlet instance is created.
	 */
	final private IgnitionGateway context = IgnitionGateway.get();
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {

		response.setCharacterEncoding("UTF-8");

		ContextState state = context.getState();

		String redirectUrl = "/web/home";

		if (state != ContextState.RUNNING) {
			redirectUrl = "/web/waiting";
		} else {
			
			String homepageUrl = context.getSystemProperties().getHomepageUrl();
			// Null and empty homepage settings both keep the /web/home default.
			if (homepageUrl != null && homepageUrl.length() > 0) {

				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				
				// Filter out /Start URLs.
				Pattern isStart = Pattern.compile("^\\/?Start$", Pattern.CASE_INSENSITIVE);
				// The pattern matches the whole string "Start" or "/Start" in any case. For
				// example, "/start" falls back to /web/home, while "/Start/x" is used as given.
				Matcher matcher = isStart.matcher(homepageUrl);
				if (!matcher.matches())
					redirectUrl = homepageUrl;
				else
					Logger.getLogger(getClass()).error(String.format("Homepage URL '%s' not valid, falling back to /web/home", homepageUrl));
			}
		}

		try {
			// Under servlet rules, a location starting with "/" is taken relative to the container
			// root.
			response.sendRedirect(redirectUrl);
		} catch (IOException e) {
			// A failed redirect is logged, not rethrown, so the request ends without an error
			// status from this servlet.
			Logger.getLogger(getClass()).error("Error redirecting from root gateway URL", e);
		}
	}
}
