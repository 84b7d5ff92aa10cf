/*
 * Stores the ordered set of Gateway Network proxy rules as a singleton config resource, and
 * registers how it is typed, defaulted, serialized and described in the config API. META links the
 * record to its resource type, gives it an empty default, adds both Gson adapters and attaches an
 * OpenAPI schema whose array items follow OPENAPI_SCHEMA. The nested adapter maps the record to
 * and from a JSON object with one "proxyRules" array, and hands each element to the ProxyRule
 * adapter registered next to it. Rule rank is the insertion order of the LinkedHashSet, so both
 * directions walk the rules front to back.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.metro.impl.ProxyRule;

import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

/**
 * The resource type for proxy rules.
 *
 * @param proxyRules the list of proxy rules.
 */
public record ProxyRulesResource(LinkedHashSet<ProxyRule> proxyRules) {

    /**
     * Resource type name; RESOURCE_TYPE places it in the "ignition" namespace.
     */
    public static final String PROXY_RULES_RESOURCE = "gateway-network-proxy-rules";
    /**
     * The one JSON key used by the config schema and by both adapter directions, so changing it
     * changes the key that stored config must carry.
     */
    public static final String PROXY_RULES = "proxyRules";
    /**
     * Describes one array item: sourceGateways and destinationGateways are required strings, while
     * action and description are optional; the "\\*" in the source is a literal backslash-star in
     * the description text.
     */
    public static final Consumer<SchemaUtil.Builder> OPENAPI_SCHEMA =
        item -> item.property(
                "sourceGateways",
                JsonType.STRING,
                "A comma separated list of gateway names. May use the wildcard '\\*', such as 'Manufacturing_\\*'."
            ).required()
            .property(
                "destinationGateways",
                JsonType.STRING,
                "A comma separated list of gateway names. May use the wildcard '\\*', such as 'Manufacturing_\\*'."
            ).required()
            .property(
                "action",
                JsonType.STRING,
                "The action to take when a proxy route between a source gateway and a destination gateway matches" +
                    " this rule. If set to Deny, the proxy route will not be reported to remote gateways. Valid" +
                    " values are 'Allow' and 'Deny'."
            )
            .property(
                "description",
                JsonType.STRING,
                "A description of the proxy rule."
            );
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", PROXY_RULES_RESOURCE);
    /**
     * The ProxyRule adapter is registered on the same Gson so that context.deserialize and
     * context.serialize in GsonAdapter can resolve the elements; the default config is an empty
     * rule set, and the type is declared a singleton.
     */
    public static final ResourceTypeMeta<ProxyRulesResource> META =
        ResourceTypeMeta.newBuilder(ProxyRulesResource.class)
                        .resourceType(RESOURCE_TYPE)
                        .defaultConfig(new ProxyRulesResource(new LinkedHashSet<>()))
                        .buildGson(gson ->
                            gson.registerTypeAdapter(ProxyRule.class, new ProxyRule.GsonAdapter())
                                .registerTypeAdapter(ProxyRulesResource.class, new GsonAdapter())
                        )
                        .buildRouteDelegate(routes ->
                            routes.configSchema(builder -> builder.property(
                                PROXY_RULES,
                                subSchema -> subSchema.type(JsonType.ARRAY)
                                                      .items(OPENAPI_SCHEMA)
                                                      .description(
                                                          "A list of proxy rules. Rule rank is determined by the " +
                                                              "list order, with rules at the beginning of the list " +
                                                              "taking precedence over later ones."
                                                      )
                            )).openApiGroupName("Ignition Platform").openApiTagName("config-gateway-network")
                        )
                        .categoryNameKey("Resources.ProxyRules")
                        .singleton()
                        .build();

    /**
     * Replaces a null argument with an empty set so proxyRules() is never null; a non-null set is
     * stored as passed, without a copy.
     */
    public ProxyRulesResource {
        if (proxyRules == null) {
            proxyRules = new LinkedHashSet<>();
        }
    }

    /**
     * Registered through META; turns the record into {"proxyRules": [...]} and back, keeping
     * element order both ways.
     */
    private static class GsonAdapter
        implements JsonDeserializer<ProxyRulesResource>, JsonSerializer<ProxyRulesResource> {

        @Override
        public ProxyRulesResource deserialize(
                JsonElement json,
                Type type,
                JsonDeserializationContext context
        ) throws JsonParseException {
            // Expects an object that carries the "proxyRules" key; getAsJsonObject throws if the
            // input is not a JSON object.
            JsonObject jsonObject = json.getAsJsonObject();
            JsonArray jsonArray = jsonObject.getAsJsonArray(PROXY_RULES);
            // A LinkedHashSet keeps the array order as rule rank; a rule equal to an earlier one
            // under ProxyRule's equality is not added again, so the first position wins.
            LinkedHashSet<ProxyRule> proxyRules = new LinkedHashSet<>();
            for (JsonElement element : jsonArray) {
                // Each element goes through the ProxyRule adapter registered in META.
                proxyRules.add(context.deserialize(element, ProxyRule.class));
            }
            // Goes through the compact constructor, although the set here is never null.
            return new ProxyRulesResource(proxyRules);
        }

        @Override
        public JsonElement serialize(
                ProxyRulesResource resource,
                Type type,
                JsonSerializationContext context
        ) {
            JsonObject jsonObject = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            // Iterates in insertion order, so the written array keeps the same rank order that
            // deserialize rebuilds.
            for (ProxyRule securityLevel : resource.proxyRules()) {
                jsonArray.add(context.serialize(securityLevel));
            }
            // Uses the same key that deserialize reads, so the output can be read back by this
            // adapter.
            jsonObject.add(PROXY_RULES, jsonArray);
            return jsonObject;
        }
    }

}
