/*
 * Checks that an OIDCAuthCodeRequest's scope has openid ahead of the scopes it was given. It also
 * checks that a copy made through builder(request), and a round trip through toURI and fromUri,
 * keep that scope.
 */
package com.garvozo.ignition.gateway.auth.oidc.flows.authcode;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OIDCAuthCodeRequestTest {

    @Test
    void copyAndRoundTripKeepTheScope() throws Exception {
        OIDCAuthCodeRequest request = OIDCAuthCodeRequest.builder()
            .authorizationEndpoint(URI.create("https://idp.example.com/authorize"))
            .clientId("gateway")
            .redirectUri(URI.create("https://gateway.example.com/callback"))
            .state("s1")
            .scope(ImmutableList.of("profile", "email"))
            .build();
        // The builder was given only profile and email, yet getScope starts with openid.
        assertEquals(List.of("openid", "profile", "email"), request.getScope());

        assertEquals(request, OIDCAuthCodeRequest.builder(request).build());
        assertEquals(List.of("openid", "profile", "email"), OIDCAuthCodeRequest.fromUri(request.toURI()).getScope());
    }
}
