/*
 * Contract for an authentication method: it decodes a JSON element into an auth challenge and
 * returns an immutable list of reference identifiers.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.user.AuthChallenge;

public interface AuthenticationMethod {

    AuthChallenge createChallenge(JsonElement jsonElement) throws AuthenticationMethodException;

    ImmutableList<String> referenceIdentifiers();
}
