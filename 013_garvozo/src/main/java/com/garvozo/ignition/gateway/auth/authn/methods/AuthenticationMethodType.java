/*
 * Describes one kind of authentication method: its id, the JSON schema of its config, optional
 * validation that reports into an error builder, and creation of methods from a context.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ValidationErrors;

public interface AuthenticationMethodType {

    String id();

    JsonObject jsonSchema();

    /**
     * Does nothing by default, so types that don't override it report no errors for any config.
     */
    default void validate(JsonElement config, ValidationErrors.Builder errors) {
    }

    AuthenticationMethod create(AuthenticationMethodContext context) throws AuthenticationMethodTypeException;
}
