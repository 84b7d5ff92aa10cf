/*
 * Turns a WebAuthSessionContext into a JSON object with optional "user" and "attributeSource"
 * members and a "securityLevels" array that is always present, delegating the user and each grant
 * to the serialization context.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

class WebAuthSessionContextGsonAdapter implements JsonSerializer<WebAuthSessionContext> {
    @Override
    public JsonElement serialize(final WebAuthSessionContext webAuthSessionContext, final Type type, final JsonSerializationContext jsonSerializationContext) {
        final JsonObject jsonObject = new JsonObject();

        // An absent user or attribute source leaves out its key instead of writing null.
        webAuthSessionContext.getUser().ifPresent(u -> jsonObject.add("user", jsonSerializationContext.serialize(u, WebAuthUser.class)));
        webAuthSessionContext.getAttributeSource().ifPresent(a -> jsonObject.addProperty("attributeSource", a.toString()));

        // The three-argument collect fills one JsonArray; addAll only merges partial arrays from
        // parallel streams. No grants give an empty array.
        jsonObject.add("securityLevels", webAuthSessionContext.getSecurityLevelGrants()
            .stream()
            .map(s -> jsonSerializationContext.serialize(s, SecurityLevelConfig.class))
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

        return jsonObject;
    }
}
