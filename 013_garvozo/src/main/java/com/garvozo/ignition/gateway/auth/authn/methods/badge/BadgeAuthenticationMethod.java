/*
 * Badge authentication method. It decodes request JSON into a badge challenge using the Gson
 * instance passed in by its type, and it lists the identifiers it references according to whether
 * the config requires a secret.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.badge;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethod;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodException;

import java.util.Objects;

public class BadgeAuthenticationMethod implements AuthenticationMethod {

    private final Gson gson;
    private final BadgeAuthenticationMethodConfig config;

    public BadgeAuthenticationMethod(Gson gson, BadgeAuthenticationMethodConfig config) {
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
        this.config = Objects.requireNonNull(config, "config cannot be null");
    }

    @Override
    public BadgeAuthChallenge createChallenge(JsonElement jsonElement) throws AuthenticationMethodException {
        // Any decoding failure, including unchecked exceptions from Gson, is rethrown as the
        // checked exception so that callers see one failure type.
        try {
            return gson.fromJson(jsonElement, BadgeAuthChallenge.class);
        } catch (Exception e) {
            throw new AuthenticationMethodException("Unable to decode badge auth challenge", e);
        }
    }

    @Override
    public ImmutableList<String> referenceIdentifiers() {
        // With secretRequired true the list is "badge" followed by "pwd"; with false it is "badge"
        // alone.
        if (config.secretRequired()) {
            return ImmutableList.of("badge", "pwd");
        }
        return ImmutableList.of("badge");
    }
}
