/*
 * Badge authentication method type, registered under the id "badge". It owns a Gson instance
 * configured with the config adapter. It uses that instance both to validate raw config and to
 * decode config when creating a method, and it hands the same instance to each created method for
 * decoding challenges.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.badge;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodContext;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodTypeException;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Objects;

public class BadgeAuthenticationMethodType implements AuthenticationMethodType {

    public static final String TYPE_ID = "badge";

    private final Gson gson;

    public BadgeAuthenticationMethodType() {
        // Building Gson once here means validate, create and the created methods all share one
        // configured instance.
        this.gson = new GsonBuilder()
            .registerTypeAdapter(BadgeAuthenticationMethodConfig.class, new BadgeAuthenticationMethodConfig.GsonAdapter())
            .create();
    }

    @Override
    public String id() {
        return TYPE_ID;
    }

    @Override
    public JsonObject jsonSchema() {
        return BadgeAuthenticationMethodConfig.getJsonSchema();
    }

    @Override
    public void validate(JsonElement config, ValidationErrors.Builder errors) {
        try {
            // Validation reuses the full decoding and discards the result, so any config that
            // create would reject is recorded here as an error message instead of being thrown.
            gson.fromJson(config, BadgeAuthenticationMethodConfig.class);
        } catch (Exception e) {
            errors.addMessage(e.getMessage());
        }
    }

    @Override
    public BadgeAuthenticationMethod create(AuthenticationMethodContext context) throws AuthenticationMethodTypeException {
        // A null context throws NullPointerException outside the try, so it is not wrapped in the
        // type exception.
        JsonElement configJsonElement = Objects.requireNonNull(context, "context cannot be null").config().getConfig();
        BadgeAuthenticationMethodConfig config;
        try {
            config = gson.fromJson(configJsonElement, BadgeAuthenticationMethodConfig.class);
        } catch (Exception e) {
            throw new AuthenticationMethodTypeException("Unable to decode badge auth method config", e);
        }

        return new BadgeAuthenticationMethod(gson, config);
    }
}
