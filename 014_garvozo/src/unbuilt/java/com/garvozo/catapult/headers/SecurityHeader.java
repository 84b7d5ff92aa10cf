/*
 * Builds an optional Jetty RewriteHandler that sets security headers on responses for every path.
 * Each constant pairs a header name with a default value. createHandler walks all constants and
 * keeps those whose enabled system property is true or absent. It turns each kept constant into a
 * HeaderPatternRule, whose value a second system property may override. With no constant enabled,
 * it returns an empty Optional instead of a handler without rules.
 */
package com.garvozo.catapult.headers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jetty.rewrite.handler.HeaderPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.Handler;

public enum SecurityHeader {

	REFERRER_POLICY("Referrer-Policy", "strict-origin-when-cross-origin"),
	X_CONTENT_TYPE_OPTIONS("X-Content-Type-Options", "nosniff"),
	X_FRAME_OPTIONS("X-Frame-Options", "SAMEORIGIN"),
	X_XSS_PROTECTION("X-XSS-Protection", "1; mode=block");

	private final String headerName;
	private final String defaultHeaderValue;

	SecurityHeader(String headerName, String defaultHeaderValue) {
        this.headerName = headerName;
        this.defaultHeaderValue = defaultHeaderValue;
    }

    private String getSystemPropertyName() {
	    // The key segment is the constant name in lower case, so X_FRAME_OPTIONS reads
	    // ignition.http.header.x_frame_options.enabled.
	    return name().toLowerCase();
    }

    private boolean isEnabled() {
		String name = getSystemPropertyName();

		String key = String.format("ignition.http.header.%s.enabled", name);
		String enabled = System.getProperty(key, Boolean.TRUE.toString());

		// parseBoolean gives false for anything other than a case-insensitive "true", so a
		// misspelled value turns the header off.
		return Boolean.parseBoolean(enabled);
	}

	private HeaderPatternRule toHeaderPatternRule() {
		String name = getSystemPropertyName();

		String key = String.format("ignition.http.header.%s.value", name);
		String headerValue = System.getProperty(key, defaultHeaderValue);

		return new HeaderPatternRule("*", headerName, headerValue);
	}

	public static Optional<Handler> createHandler() {
		List<HeaderPatternRule> headerPatternRules = new ArrayList<>();

		for (SecurityHeader securityHeader : SecurityHeader.values()) {
			if (securityHeader.isEnabled()) {
				HeaderPatternRule headerPatternRule = securityHeader.toHeaderPatternRule();

				headerPatternRules.add(headerPatternRule);
			}
		}

	    RewriteHandler rewriteHandler;

		if (headerPatternRules.isEmpty()) {
			rewriteHandler = null;
		} else {
			rewriteHandler = new RewriteHandler();

			// The rules only add headers, so rewriting of the path and URI stays off.
			rewriteHandler.setRewritePathInfo(false);
			rewriteHandler.setRewriteRequestURI(false);

			headerPatternRules.forEach(rewriteHandler::addRule);
		}

		return Optional.ofNullable(rewriteHandler);
	}

}
