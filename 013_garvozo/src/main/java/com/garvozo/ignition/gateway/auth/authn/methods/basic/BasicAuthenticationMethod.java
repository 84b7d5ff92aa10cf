/*
 * Decodes a JSON challenge into a SimpleAuthChallenge with the Gson given at construction and
 * reports the reference identifiers "uname" and "pwd". The same Gson instance is used for every
 * decode.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.basic;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethod;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodException;

import java.util.Objects;

/**
 * Authentication method that decodes a username and password challenge.
 */
public class BasicAuthenticationMethod implements AuthenticationMethod {
    private final Gson gson;

    public BasicAuthenticationMethod(Gson gson) {
        // A null Gson is rejected here, so createChallenge never has to check for it.
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
    }

    @Override
    public SimpleAuthChallenge createChallenge(JsonElement jsonElement) throws AuthenticationMethodException {
        try {
            return gson.fromJson(jsonElement, SimpleAuthChallenge.class);
        } catch (Exception e) {
            throw new AuthenticationMethodException("Unable to decode basic auth challenge", e);
        }
    }

    @Override
    public ImmutableList<String> referenceIdentifiers() {
        // A fixed two-element list with the same content on every call.
        return ImmutableList.of("uname", "pwd");
    }
}
