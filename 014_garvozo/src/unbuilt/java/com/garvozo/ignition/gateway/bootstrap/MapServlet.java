package com.garvozo.ignition.gateway.bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * A servlet that delegates its requests to other servlets based on the first
 * URI fragment. MapServlet "owns" the delegate servlets, and is responsible for
 * initing and destroying them at the correct times. Servlets can be added
 * and removed on-the-fly.
 *
 */
public class MapServlet extends HttpServlet {

	// Key under which this servlet is exposed in the servlet context.
	public static final String CONTEXT_KEY = MapServlet.class.getName();

	// Maps servlet names to servlet classes.
	private Map<String,Class<? extends HttpServlet>> servletClassMap;
	// Maps servlet names to servlet instances
	private Map<String,HttpServlet> servletMap;
	// Lock for the map structures to enforce consistent state
	private final Object mapLock = new Object();

	// Init the servlet.
	@Override
	public void init() throws ServletException {
		// Expose ourself via the servlet context.
		getServletContext().setAttribute(CONTEXT_KEY, this);

		// Maps are created in init, so addServlet or service calls before init would hit null
		// maps.
		servletClassMap = new HashMap<String, Class<? extends HttpServlet>>();
		servletMap = new HashMap<String, HttpServlet>();
	}

	@Override
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {

		// Make sure the context is running fully.
		String state = (String) getServletContext().getAttribute("contextState");

		// Assumes contextState is always set; a missing attribute throws a NullPointerException
		// here.
		if (!state.equalsIgnoreCase("RUNNING")) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
			return;
		}

		// Get the name of the servlet we're delegating to.
		String servletName = ((HttpServletRequest) req).getPathInfo();
		// For a path info of "/foo/bar/baz" the name becomes "foo"; a missing path info maps to
		// the empty name.
		if (servletName == null) 
			servletName = "";
		// Trim leading slash.
		if (servletName.startsWith("/"))
			servletName = servletName.substring(1);
		// Trim 2nd slash onwards.
		int sepIndex = servletName.indexOf("/"); // First slash, and up.
		if (sepIndex != -1) // If there is a second slash...
			servletName = servletName.substring(0, sepIndex); 

		// Find the corresponding servlet...
		HttpServlet servlet = null;
		// Lookup, lazy creation and init happen under one lock, so each name gets at most one
		// instance even under concurrent first requests.
		synchronized (mapLock) {
			// Try and get an existing servlet instance.
			servlet = servletMap.get(servletName);

			// If there is no servlet instance...
			if (servlet == null) {
				// ...find the class from the class map...
				Class<? extends HttpServlet> servletClass = servletClassMap.get(servletName);
				if (servletClass == null) {
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No servlet \"%s\" found.", servletName));
					return; // Short circuit for no servlet found.
				}
					
				// ...and create it.
				try {
					servlet = servletClass.newInstance();
					// Delegates share this servlet's config; an instance is cached only after init
					// succeeds, so a failed init is retried on the next request.
					servlet.init(getServletConfig());
					servletMap.put(servletName, servlet);
				}
				catch (Exception e) {
					log("Error creating servlet " + servletName, e);
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("Servlet \"%s\" could not be created. %s", servletName, e.toString()));
					return; // Short circuit on error.
				}
			}
		}

		// Delegate to servlet.
		servlet.service(req, res);
	}

	@Override
	public void destroy() {
		// Remove ourself from the servlet context.
		getServletContext().removeAttribute(CONTEXT_KEY);
		
		// Destroy all servlets.
		synchronized (mapLock) {
			// removeFromMaps is false so the key set is not modified while it is being iterated;
			// the maps are cleared after the loop.
			for(String servletName : servletMap.keySet()) {
				removeServlet(servletName, false);
			}
			servletMap.clear();
			servletClassMap.clear();
		}
	}

	/**
	 * Add a servlet to the map.
	 * 
	 * @param servletName the name of the servlet
	 * @param servletClass the servlet class
	 */
	public void addServlet(String servletName, Class<? extends HttpServlet> servletClass) {
		synchronized (mapLock) {
			// Names must be unique; re-adding requires removeServlet first, which also destroys
			// any live instance.
			if (servletClassMap.containsKey(servletName)) 
				throw new IllegalArgumentException(String.format("Servlet map already contains \"%s\"", servletName));

			servletClassMap.put(servletName, servletClass);
		}
	}

	/**
	 * Remove a servlet from the map and destroy the active instance. The
	 * servlet map lock is held to ensure consistent state while the servlet
	 * is destroyed.
	 * 
	 * @param servletName the name of the servlet to remove
	 */
	public void removeServlet(String servletName) {
		removeServlet(servletName, true);
	}

	/**
	 * Destroy the active instance of a servlet and optionally remove it from
	 * the map. The servlet map lock is held to ensure consistent state while
	 * the servlet is destroyed.
	 * 
	 * @param servletName the name of the servlet to remove
	 * @param removeFromMaps if true, the servlet will be removed from the delegation
	 *  maps. During servlet destruction this is false, since the maps are cleared afterwards.
	 */
	private void removeServlet(String servletName, boolean removeFromMaps) {
		synchronized (mapLock) {

			HttpServlet servlet = servletMap.get(servletName);
			if (servlet != null) {
				// Destroyed while still holding the lock, so no request can obtain this instance
				// during or after destroy through the map.
				servlet.destroy();
			}
			if (removeFromMaps) {
				servletClassMap.remove(servletName);
				servletMap.remove(servletName);
			}
		}
	}
}
