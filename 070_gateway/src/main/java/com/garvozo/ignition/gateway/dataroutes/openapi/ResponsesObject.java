/*
 * The responses for one operation. The custom Serializer flattens them into a single JSON object:
 * the default response goes under "default" only when it is non-null, and each status code becomes
 * a decimal string key, so 200 maps to "200".
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public record ResponsesObject(ResponseObject defaultResponse, Map<Integer, ResponseObject> httpCodes) {

    public static class Serializer implements JsonSerializer<ResponsesObject> {

        @Override
        public JsonElement serialize(ResponsesObject responses, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            if (responses.defaultResponse != null) {
                obj.add("default", context.serialize(responses.defaultResponse));
            }
            // httpCodes must be non-null, since forEach is called on it unconditionally; an empty
            // map leaves only the "default" entry, if any.
            responses.httpCodes.forEach((httpCode, response) -> obj.add("" + httpCode, context.serialize(response)));

            return obj;
        }
    }
}
