/*
 * Writes a profile status as JSON with its state and message, each as its toString text.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.lang.reflect.Type;

public class ProfileStatusSerializer implements JsonSerializer<ProfileStatus> {

    @Override
    public JsonElement serialize(ProfileStatus src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("state", src.getState().toString());
        // toString is called directly, so getMessage must return a non-null object here.
        obj.addProperty("message", src.getMessage().toString());
        return obj;
    }
}
