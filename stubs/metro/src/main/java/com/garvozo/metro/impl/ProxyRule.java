// Stands in for com.garvozo.metro.impl.ProxyRule of the gateway network library.
package com.garvozo.metro.impl;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Whether a message from some gateways may be passed on to some others: the source and destination
 * gateway names are patterns where '*' stands for any text.
 */
public class ProxyRule {
    public enum Action { Allow, Deny }

    private final String sourceGateways;
    private final String destinationGateways;
    private final Action action;
    private final String description;

    public ProxyRule(String sourceGateways, String destinationGateways, Action action, String description) {
        this.sourceGateways = Objects.requireNonNullElse(sourceGateways, "*");
        this.destinationGateways = Objects.requireNonNullElse(destinationGateways, "*");
        this.action = action == null ? Action.Allow : action;
        this.description = Objects.requireNonNullElse(description, "");
    }

    public String getSourceGateways() {
        return sourceGateways;
    }

    public String getDestinationGateways() {
        return destinationGateways;
    }

    public Action getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public boolean matches(String source, String destination) {
        return patternMatches(sourceGateways, source) && patternMatches(destinationGateways, destination);
    }

    private static boolean patternMatches(String patterns, String name) {
        for (String p : patterns.split(",")) {
            String regex = ("\\Q" + p.trim() + "\\E").replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyRule r && sourceGateways.equals(r.sourceGateways)
            && destinationGateways.equals(r.destinationGateways) && action == r.action;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceGateways, destinationGateways, action);
    }

    /**
     * Writes a rule as a JSON object of its four fields and reads it back.
     */
    public static class GsonAdapter implements JsonSerializer<ProxyRule>, JsonDeserializer<ProxyRule> {
        @Override
        public JsonElement serialize(ProxyRule rule, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("sourceGateways", rule.sourceGateways);
            json.addProperty("destinationGateways", rule.destinationGateways);
            json.addProperty("action", rule.action.name());
            json.addProperty("description", rule.description);
            return json;
        }

        @Override
        public ProxyRule deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            if (!json.isJsonObject()) {
                throw new JsonParseException("A proxy rule must be a JSON object");
            }
            JsonObject o = json.getAsJsonObject();
            return new ProxyRule(text(o, "sourceGateways"), text(o, "destinationGateways"),
                o.has("action") ? Action.valueOf(o.get("action").getAsString()) : Action.Allow, text(o, "description"));
        }

        private static String text(JsonObject o, String key) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
        }
    }
}
