/*
 * Renders a log event as JSON with timestamp, logger name, level, message, an optional stack array
 * and an always-present mdc object of its properties.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.logging.LogEvent;

import java.lang.reflect.Type;
import java.util.Arrays;

public class LogEventSerializer implements JsonSerializer<LogEvent> {
    @Override
    public JsonElement serialize(LogEvent logEvent, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject logEventJson = new JsonObject();
        logEventJson.addProperty("timestamp", logEvent.getTimestamp());
        logEventJson.addProperty("loggerName", logEvent.getLoggerName());
        logEventJson.addProperty("level", logEvent.getLevel().toString());
        logEventJson.addProperty("message", logEvent.getMessage());
        // The stack key appears only when the event has an exception; each entry of that array
        // becomes one stack element.
        if (logEvent.getException() != null) {
            JsonArray stack = new JsonArray();
            Arrays.asList(logEvent.getException()).forEach(stack::add);
            logEventJson.add("stack", stack);
        }
        JsonObject mdc = new JsonObject();
        // Each property key and value is copied as a field; with no properties, mdc is still
        // written as an empty object.
        logEvent.getProperties().forEach(mdc::addProperty);
        logEventJson.add("mdc", mdc);
        return logEventJson;
    }
}
