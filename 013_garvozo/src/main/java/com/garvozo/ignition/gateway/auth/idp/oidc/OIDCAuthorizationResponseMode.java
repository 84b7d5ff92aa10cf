package com.garvozo.ignition.gateway.auth.idp.oidc;

/**
 * How the provider returns the authorization response, sent as the "response_mode" request
 * parameter: in the query of the redirect (OAuth 2.0 Multiple Response Type Encoding Practices) or
 * as a form post to the redirect URI (OAuth 2.0 Form Post Response Mode).
 */
public enum OIDCAuthorizationResponseMode {
    /**
     * Only these value strings go into the request; the constant names are never sent, so renaming
     * a constant leaves the wire format unchanged.
     */
    QUERY("query"),
    FORM_POST("form_post");

    private final String value;

    OIDCAuthorizationResponseMode(String value) {
        this.value = value;
    }

    /**
     * The parameter value, for example "form_post".
     */
    public String getValue() {
        return value;
    }
}
