package com.garvozo.ignition.gateway.auth.oidc.error;

/**
 * The OAuth 2.0 core spec requires only a subset of the error codes returned in as OIDC error codes. These are them.
 */
public enum OAuth2ErrorCodes {
    /**
     * Constant names are the exact wire values, so renaming one changes what is sent or matched.
     */
    invalid_request,
    unauthorized_client,
    access_denied,
    unsupported_response_type,
    invalid_scope,
    server_error,
    temporarily_unavailable
}
