/*
 * HTTP method for the user-info request; parse ignores case, so "post" yields POST, and returns
 * empty for null or unmatched text.
 */
package com.garvozo.ignition.gateway.auth.idp.oidc;

import java.util.Optional;

public enum OIDCUserInfoRequestMethod {
    GET,
    POST;

    public static Optional<OIDCUserInfoRequestMethod> parse(String name) {
        if (name != null) {
            for (OIDCUserInfoRequestMethod value : values()) {
                if (value.toString().equalsIgnoreCase(name))
                    return Optional.of(value);
            }
        }

        return Optional.empty();
    }
}
