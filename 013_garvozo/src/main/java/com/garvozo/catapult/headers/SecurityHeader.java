/*
 * Defines four response headers with default values and registers each enabled one on a
 * RewriteHandler as a rule matching every path. For each header, system properties named from the
 * constant in lower case can disable the header or replace its value.
 */
package com.garvozo.catapult.headers;

import org.eclipse.jetty.rewrite.handler.HeaderPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;

public enum SecurityHeader {

    REFERRER_POLICY(
        "Referrer-Policy",
        "strict-origin-when-cross-origin"
    ),
    X_CONTENT_TYPE_OPTIONS(
        "X-Content-Type-Options",
        "nosniff"
    ),
    X_FRAME_OPTIONS(
        "X-Frame-Options",
        "SAMEORIGIN"
    ),
    X_XSS_PROTECTION(
        "X-XSS-Protection",
        "1; mode=block"
    );

    private final String headerName;
    private final String defaultHeaderValue;

    SecurityHeader(String headerName, String defaultHeaderValue) {
        this.headerName = headerName;
        this.defaultHeaderValue = defaultHeaderValue;
    }

    /**
     * For example, X_FRAME_OPTIONS gives "x_frame_options", so its property keys are
     * ignition.http.header.x_frame_options.enabled and ignition.http.header.x_frame_options.value.
     */
    private String getSystemPropertyName() {
        return name().toLowerCase();
    }

    private boolean isEnabled() {
        String name = getSystemPropertyName();
        String key = String.format("ignition.http.header.%s.enabled", name);
        // Enabled when the property is absent; any value other than "true", in any letter case,
        // disables the header.
        String enabled = System.getProperty(key, Boolean.TRUE.toString());
        return Boolean.parseBoolean(enabled);
    }

    private HeaderPatternRule toHeaderPatternRule() {
        String name = getSystemPropertyName();
        String key = String.format("ignition.http.header.%s.value", name);
        // An override replaces the default as-is, for example setting the x_frame_options value
        // property to DENY.
        String headerValue = System.getProperty(key, defaultHeaderValue);
        return new HeaderPatternRule("*", headerName, headerValue);
    }

    /**
     * Properties are read here, so changes made after apply runs do not affect rules already
     * added.
     */
    public static void apply(RewriteHandler rewriteHandler) {

        for (SecurityHeader securityHeader : SecurityHeader.values()) {
            if (securityHeader.isEnabled()) {

                HeaderPatternRule headerPatternRule = securityHeader.toHeaderPatternRule();
                rewriteHandler.addRule(headerPatternRule);
            }
        }
    }
}
