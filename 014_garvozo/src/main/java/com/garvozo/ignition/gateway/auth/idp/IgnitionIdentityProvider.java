package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * An instance of {@link ServletContextListener} to hook into the servlet lifecycle
 * to set a reference to the gateway in the servlet context
 */
public class IgnitionIdentityProvider implements ServletContextListener {

	// Class scope
	private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IgnitionIdentityProvider");

	/**
	 * Static so that setIgnitionGateway, which has no listener instance, can reach the context;
	 * null before initialization and after destruction.
	 */
	private static final AtomicReference<ServletContext> SERVLET_CONTEXT = new AtomicReference<>();

	/**
	 * Runs on servlet context initialization
	 * @param servletContextEvent the servlet context event that contains a reference to the servlet context
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		LOG.info("Initializing");
		ServletContext servletContext = servletContextEvent.getServletContext();
		SERVLET_CONTEXT.set(servletContext);
		// The gateway is fetched at initialization time, so if it is not yet ready,
		// setIgnitionGateway must publish it later under the same key.
		IgnitionGateway ignitionGateway = IgnitionGateway.get();
		servletContext.setAttribute(IgnitionGateway.SERVLET_CONTEXT_KEY, ignitionGateway);
	}

	/**
	 * Runs on servlet context destruction
	 * @param servletContextEvent the servlet context event (not used)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		LOG.info("Destroying");
		// Cleared so later setIgnitionGateway calls skip a context that is no longer live instead
		// of writing attributes into it.
		SERVLET_CONTEXT.set(null);
	}

	/**
	 * Sets the gateway in the servlet context
	 * @param ignitionGateway the gateway to set in the servlet context
	 */
	public static void setIgnitionGateway(IgnitionGateway ignitionGateway) {
		LOG.info("Setting Ignition Gateway");
		ServletContext servletContext = SERVLET_CONTEXT.get();
		// If this is called before the servlet context is initialized (or after it is destroyed),
		// we won't have a context.
		if (servletContext != null) {
			// Overwrites whatever contextInitialized stored under the same key, so the last caller
			// wins.
			servletContext.setAttribute(IgnitionGateway.SERVLET_CONTEXT_KEY, ignitionGateway);
		}
	}
}
