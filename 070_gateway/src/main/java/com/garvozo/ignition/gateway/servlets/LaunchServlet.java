/*
 * Handles launcher GET requests. It reads an optional launcherAPIVersion parameter, refuses the
 * request unless the gateway context is running, and then hands off to a version-specific response
 * method that subclasses supply or override. init takes the gateway context from the servlet
 * context, so it must run before doGet. Errors go through sendErrorSafely, and getAddress builds
 * the gateway base URL for subclasses from the web server details.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.WebServerDetails;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Level;

public abstract class LaunchServlet extends HttpServlet {
	/**
	 * Shared by all subclasses; it parses leniently and writes null fields rather than leaving
	 * them out.
	 */
	protected static final Gson GSON = new GsonBuilder().setLenient()
		.serializeNulls()
		.create();

	protected GatewayContext context;

	@Override
	public void init() {
		context = (GatewayContext) getServletContext().getAttribute(GatewayContext.SERVLET_CONTEXT_KEY);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// A missing or non-numeric parameter such as "abc" fails isParsable, so the version stays
		// null and the request takes the legacy route.
		var launcherApiVersionStr = request.getParameter("launcherAPIVersion");
		Integer launcherApiVersion = null;
		if (NumberUtils.isParsable(launcherApiVersionStr)) {
			// isParsable also accepts values that Integer.valueOf rejects, such as "4.5" or
			// "99999999999". Those throw here and are answered with 400.
			try {
				launcherApiVersion = Integer.valueOf(launcherApiVersionStr);
			} catch (NumberFormatException e) {
				sendErrorSafely(
					getLogger(),
					response,
					HttpServletResponse.SC_BAD_REQUEST,
					"Supplied launcher API version is invalid"
				);
				return;
			}
		}

		// This runs after version parsing, so a malformed version gets 400 even while the gateway
		// is not running.
		var state = context.getState();
		if (state != ContextState.RUNNING) {
			sendErrorSafely(
				getLogger(),
				response,
				HttpServletResponse.SC_SERVICE_UNAVAILABLE,
				"Context state is: " + state
			);
			return;
		}

		// Set before dispatch so every response writer encodes its body as UTF-8.
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());

		// Routing: null or below 4 goes to the legacy method, exactly 4 goes to the version 4
		// method, and 5 or more goes to sendLatestResponse. For example, "3" is legacy and "7" is
		// latest.
		if (launcherApiVersion != null && launcherApiVersion >= 4) {
			if (launcherApiVersion == 4) {
				sendVersion4Response(request, response);
			} else {
				sendLatestResponse(request, response);
			}
		} else {
			sendLegacyResponses(request, response);
		}
	}

	/**
	 * Failing to send the error is only logged at debug level, at most once per minute, so callers
	 * can return straight after calling this.
	 */
	protected void sendErrorSafely(LoggerEx logger, HttpServletResponse response, int responseCode, String message) {
		try {
			response.sendError(responseCode, message);
		} catch (IOException e) {
			LogUtil.logOncePerMinute(
				logger,
				Level.DEBUG,
				"Unable to respond with error",
				e
			);
		}
	}

	protected abstract void sendLatestResponse(HttpServletRequest request, HttpServletResponse response);

	@Deprecated(since = "8.3.0")
	protected void sendVersion4Response(HttpServletRequest request, HttpServletResponse response) {
		sendErrorSafely(getLogger(), response, HttpServletResponse.SC_BAD_REQUEST, "Supplied launcher API version is invalid");
	}

	@Deprecated(since = "8.3.0")
	protected void sendLegacyResponses(HttpServletRequest request, HttpServletResponse response) {
		sendErrorSafely(getLogger(), response, HttpServletResponse.SC_BAD_REQUEST, "Supplied launcher API version is invalid");
	}

	/**
	 * HTTP is chosen only for an insecure request when an HTTP port exists; otherwise HTTPS is
	 * used if configured. An insecure request with only an HTTPS port gets an https URL, and a
	 * secure request with only an HTTP port throws.
	 */
	protected String getAddress(boolean insecureRequest) throws MissingGatewayAddressException {
		WebServerDetails settings = context.getWebResourceManager().getWebServerDetails();
		boolean httpAllowed = settings.httpPort().isPresent();
		boolean httpsConfigured = settings.httpsPort().isPresent();

		String address = settings.address();
		if (insecureRequest && httpAllowed) {
			return new HttpURL("http", address, settings.httpPort().getAsInt(), null).toString();
		} else if (httpsConfigured) {
			return new HttpURL("https", address, settings.httpsPort().getAsInt(), null).toString();
		}

		throw new MissingGatewayAddressException();
	}

	protected abstract LoggerEx getLogger();

	protected static final class MissingGatewayAddressException extends Exception {}
}
