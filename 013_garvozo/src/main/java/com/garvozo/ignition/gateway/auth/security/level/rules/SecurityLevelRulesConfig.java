/*
 * Holds the list of top-level rule node configs and converts it to and from JSON. GsonAdapter
 * reads a required "nodes" array from an object and writes an object with that array, passing each
 * element to the context's handling of SecurityLevelRuleNodeConfig. MigrationGsonAdapter reads a
 * bare array instead but inherits the object-form serialize. getJsonSchema describes the same
 * object shape with localized text, and the static block registers the class's resource bundle for
 * those lookups.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SecurityLevelRulesConfig {

    static {
        // Runs once when the class is initialized, so the bundle is in place before getJsonSchema
        // calls i18n.
        BundleUtil.get().addBundle(SecurityLevelRulesConfig.class);
    }

    public static final String NODES_PROP = "nodes";

    /**
     * Collapses node configs that are equal to an earlier one and keeps the order of the given
     * collection.
     */
    private final ImmutableSet<SecurityLevelRuleNodeConfig> nodes;

    public SecurityLevelRulesConfig() {
        nodes = ImmutableSet.of();
    }

    /**
     * @param nodes the top-level security level rule nodes
     * @throws NullPointerException if {@code nodes} is {@code null}
     */
    public SecurityLevelRulesConfig(ImmutableCollection<SecurityLevelRuleNodeConfig> nodes) {
        this.nodes = ImmutableSet.copyOf(Objects.requireNonNull(nodes, "nodes cannot be null"));
    }

    public ImmutableCollection<SecurityLevelRuleNodeConfig> getNodes() {
        return nodes;
    }

    public static class GsonAdapter implements JsonSerializer<SecurityLevelRulesConfig>,
            JsonDeserializer<SecurityLevelRulesConfig> {

        static ImmutableSet<SecurityLevelRuleNodeConfig> deserialize(JsonArray jsonArray,
                                                                     JsonDeserializationContext context) {
            // Shared by both adapters: each array element is deserialized through the context as a
            // node config, the cast types the stream, and collecting into an ImmutableSet drops
            // elements equal to an earlier one.
            return jsonArray.asList()
                    .stream()
                    .map(nodeElement -> context.deserialize(nodeElement, SecurityLevelRuleNodeConfig.class))
                    .map(SecurityLevelRuleNodeConfig.class::cast)
                    .collect(ImmutableSet.toImmutableSet());
        }

        @Override
        public SecurityLevelRulesConfig deserialize(JsonElement jsonElement,
                                                    Type type,
                                                    JsonDeserializationContext jsonDeserializationContext) {
            // The node list must sit under the "nodes" property, whose value is read with
            // getAsJsonArray.
            final var jsonArray = ConfigUtils.readRequiredProperty(jsonElement, NODES_PROP, JsonElement::getAsJsonArray);
            final ImmutableSet<SecurityLevelRuleNodeConfig> nodes = deserialize(jsonArray, jsonDeserializationContext);
            return new SecurityLevelRulesConfig(nodes);
        }

        @Override
        public JsonElement serialize(SecurityLevelRulesConfig rootSecurityLevelRulesConfig,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            final var jsonObject = new JsonObject();
            jsonObject.add(NODES_PROP,
                    ConfigUtils.toJsonArray(rootSecurityLevelRulesConfig.getNodes(),
                            nodeJsonElement -> jsonSerializationContext.serialize(nodeJsonElement,
                                    SecurityLevelRuleNodeConfig.class)));
            return jsonObject;
        }

    }

    /**
     * Accepts the older shape, a bare array of node configs, while serialize, inherited unchanged,
     * still writes the object form with "nodes".
     */
    public static class MigrationGsonAdapter extends GsonAdapter {

        @Override
        public SecurityLevelRulesConfig deserialize(JsonElement jsonElement,
                                                    Type type,
                                                    JsonDeserializationContext jsonDeserializationContext) {
            var jsonArray = jsonElement.getAsJsonArray();
            final ImmutableSet<SecurityLevelRuleNodeConfig> nodes = deserialize(jsonArray, jsonDeserializationContext);
            return new SecurityLevelRulesConfig(nodes);
        }

    }

    private static String i18n(String sub) {
        // Prefixes the key with the class's simple name, so sub "Nodes.Title" looks up
        // "SecurityLevelRulesConfig.Nodes.Title".
        return BundleUtil.i18n(String.format("%s.%s", SecurityLevelRulesConfig.class.getSimpleName(), sub));
    }

    public static JsonObject getJsonSchema() {
        // Describes an object whose "nodes" property is an array of references to the
        // SecurityLevelRuleNode component schema; the title and description keys come out as
        // "Nodes.Title" and "Nodes.Description" before the i18n prefix.
        return SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property(NODES_PROP, nodesSchema -> nodesSchema
                        .type(JsonType.ARRAY)
                        .title(i18n(String.format("%s.%s", StringUtils.capitalize("nodes"), "Title")))
                        .description(i18n(String.format("%s.%s", StringUtils.capitalize("nodes"), "Description")))
                        .items(nodeSchema -> nodeSchema
                                .ref("#/components/schemas/SecurityLevelRuleNode"))
                )
                .required()
                .build();
    }

}
