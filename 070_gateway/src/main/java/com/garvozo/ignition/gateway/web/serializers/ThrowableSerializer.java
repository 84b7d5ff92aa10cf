/*
 * Turns a throwable into JSON with its message and a stacktrace array laid out line by line like a
 * printed stack trace, following the cause chain, and provides the matching schema.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class ThrowableSerializer implements JsonSerializer<Throwable> {

    @Override
    public JsonElement serialize(Throwable e, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("message", e.getMessage());
        element.add("stacktrace", getStacktraceFull(e));
        return element;
    }

    /**
     * Builds lines as: the throwable's toString, one "\tat " line per frame, then the same for
     * each cause with a "Caused by: " prefix; only getCause links are followed.
     */
    private JsonArray getStacktraceFull(Throwable ex) {
        JsonArray stack =  new JsonArray();
        // Holds every throwable already written; e.g. A caused by B caused by A writes A, then B,
        // then stops when A reappears.
        Set<Throwable> seen = new HashSet<>();
        seen.add(ex);

        String prefix = "";
        Throwable cause = ex;
        while (cause != null) {
            stack.add(prefix + cause);

            StackTraceElement[] stackTrace = cause.getStackTrace();
            // A null frame array just skips the frames for that throwable.
            if (stackTrace != null)
                for (StackTraceElement element : stackTrace) {
                    stack.add("\tat " + element);
                }

            cause = cause.getCause();
            // stop on a cause that was already written, so cyclic cause chains end
            if ((cause != null) && seen.contains(cause)) {
                cause = null;
            } else {
                seen.add(cause);
                prefix = "Caused by: ";
            }
        }
        return stack;
    }

    /**
     * Neither field is marked required.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property("message", JsonType.STRING)
            .property("stacktrace", s -> s.type(JsonType.ARRAY).items(JsonType.STRING))
            .build();
    }
}
