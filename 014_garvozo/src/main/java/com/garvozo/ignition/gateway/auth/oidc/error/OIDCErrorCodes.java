/*
 * Enumerates nine error code names as constants, each spelled in lowercase with underscores, with
 * no fields or behavior.
 */
package com.garvozo.ignition.gateway.auth.oidc.error;

public enum OIDCErrorCodes {
    interaction_required,
    login_required,
    account_selection_required,
    consent_required,
    invalid_request_uri,
    invalid_request_object,
    request_not_supported,
    request_uri_not_supported,
    registration_not_supported
}
