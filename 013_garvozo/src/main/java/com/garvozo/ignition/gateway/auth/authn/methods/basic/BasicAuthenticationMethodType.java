/*
 * Registers the basic method under the id "basic", serves its schema from
 * BasicAuthenticationMethodConfig and builds BasicAuthenticationMethod instances. validate reports
 * a config that is not a JSON object, and create checks the same condition again and throws, so
 * creation also fails when validation was skipped. Nothing inside the config object is read.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.basic;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodContext;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodTypeException;
import com.garvozo.ignition.gateway.config.ValidationErrors;

/**
 * Type for the basic authentication method, whose config must be a JSON object.
 */
public class BasicAuthenticationMethodType implements AuthenticationMethodType {

    public static final String TYPE_ID = "basic";

    /**
     * One Gson per type instance, shared by every method this type creates.
     */
    private final Gson gson = new Gson();

    @Override
    public String id() {
        return TYPE_ID;
    }

    @Override
    public JsonObject jsonSchema() {
        return BasicAuthenticationMethodConfig.getJsonSchema();
    }

    @Override
    public void validate(JsonElement config, ValidationErrors.Builder errors) {
        // Only the shape is checked, so an empty object and an object with any keys are treated
        // alike.
        errors.check(config.isJsonObject(), "Basic authentication method config is not a JSON object");
    }

    @Override
    public BasicAuthenticationMethod create(AuthenticationMethodContext context) throws AuthenticationMethodTypeException {
        if (!context.config().getConfig().isJsonObject()) {
            // Thrown before any method is built, so a bad config never yields a method instance.
            throw new AuthenticationMethodTypeException("Unable to decode basic auth method config: config is not a JSON object");
        }

        // The config is not passed on.
        return new BasicAuthenticationMethod(gson);
    }
}
