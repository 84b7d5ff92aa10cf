/*
 * Converts a health-check result into JSON, always writing healthy and time and adding message,
 * details and error only when present; nested values go through the serialization context.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class HealthCheckResultSerializer implements JsonSerializer<HealthCheck.Result> {
    @Override
    public JsonElement serialize(HealthCheck.Result result, Type type, JsonSerializationContext ctx) {
        JsonObject obj = new JsonObject();
        obj.addProperty("healthy", result.isHealthy());
        obj.addProperty("time", result.getTime());

        String message = result.getMessage();
        // A null message is left out rather than written as a null field.
        if (message != null) {
            obj.addProperty("message", message);
        }

        Map<String, Object> details = result.getDetails();
        // Null or empty details add no details key.
        if (details != null && !details.isEmpty()) {
            JsonObject detailsObj = new JsonObject();
            for (Map.Entry<String, Object> entry : details.entrySet()) {
                // Each detail value is serialized through the context, so the serializer
                // registered for its type shapes it.
                detailsObj.add(entry.getKey(), ctx.serialize(entry.getValue()));
            }//for
            obj.add("details", detailsObj);
        }//if

        Throwable error = result.getError();
        if (error != null) {
            obj.add("error", ctx.serialize(error));
        }//if
        return obj;
    }
}
