/*
 * Lists ID token claim names; each constant's toString is used as the claim key.
 */
package com.garvozo.ignition.gateway.auth.oidc.claims;

public enum IdTokenClaims {

    iss,
    sub,
    aud,
    exp,
    iat,
    auth_time,
    nonce,
    acr,
    amr,
    azp;
}
