/*
 * Turns a web auth session context into a JSON object for Gson. The user and attribute source are
 * written only when present, and security level grants are always written as an array, which may
 * be empty.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

class WebAuthSessionContextGsonAdapter implements JsonSerializer<WebAuthSessionContext> {

    @Override
    @Nonnull
    public JsonElement serialize(WebAuthSessionContext webAuthSessionContext, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        // The user is serialized through the context as WebAuthUser, so any adapter registered for
        // that type handles it.
        webAuthSessionContext.getUser().ifPresent(user -> jsonObject.add("user", jsonSerializationContext.serialize(user, WebAuthUser.class)));
        webAuthSessionContext.getAttributeSource().ifPresent(attributeSource -> jsonObject.addProperty("attributeSource", attributeSource.toString()));
        // Each grant is serialized as SecurityLevelConfig and collected into one JsonArray, with
        // addAll merging partial arrays.
        jsonObject.add("securityLevels", webAuthSessionContext.getSecurityLevelGrants().stream()
            .map(securityLevelConfig -> jsonSerializationContext.serialize(securityLevelConfig, SecurityLevelConfig.class))
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
        return jsonObject;
    }
}
