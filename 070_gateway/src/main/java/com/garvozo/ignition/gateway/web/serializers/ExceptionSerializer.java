package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Writes a throwable as JSON for the web routes: its class, message and stack trace, and its cause
 * the same way, nested under "cause".
 */
public class ExceptionSerializer implements JsonSerializer<Throwable> {

    @Override
    public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
        // The set compares by identity, so an overridden equals on a throwable cannot end the
        // chain early or hide a cycle.
        return toJson(src, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static JsonObject toJson(Throwable t, Set<Throwable> seen) {
        // Each throwable is marked before its cause is visited, so a cause pointing back to it
        // stops the recursion.
        seen.add(t);
        JsonObject json = new JsonObject();
        json.addProperty("type", t.getClass().getName());
        json.addProperty("message", t.getMessage());
        JsonArray stack = new JsonArray();
        for (StackTraceElement element : t.getStackTrace()) {
            // Each frame is written in its toString form, such as "Foo.bar(Foo.java:42)", one
            // array entry per frame.
            stack.add(element.toString());
        }
        json.add("stacktrace", stack);
        // A cause already written ends the chain, so cyclic causes do not recurse forever.
        Throwable cause = t.getCause();
        if (cause != null && !seen.contains(cause)) {
            json.add("cause", toJson(cause, seen));
        }
        return json;
    }
}
