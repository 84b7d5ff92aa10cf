/*
 * Immutable settings record that holds the top-level security-level nodes, each of which can carry
 * children. Its Gson adapter reads and writes an object with one "securityLevels" array and passes
 * each element to the context, so the registered SecurityLevelConfig adapter handles the nested
 * nodes. DEFAULT_SETTINGS holds Authenticated with an empty Roles child. getJsonSchema describes a
 * single level node, and its children refer back to the same schema.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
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
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.lang.reflect.Type;

/**
 * Settings object for security levels.
 */
public record SecurityLevelsResource(
    @Description("A tree of security levels.") ImmutableSet<SecurityLevelConfig> securityLevels
) {
    /**
     * The serializer and the deserializer both use this key, so written data is read back under
     * the same name.
     */
    public static final String SECURITY_LEVELS = "securityLevels";
    public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE =
        new ResourceType("ignition", "security-levels");

    public static final SecurityLevelsResource DEFAULT_SETTINGS =
        new SecurityLevelsResource(
            ImmutableSet.of(
                ReservedSecurityLevel.Authenticated.withChildren(ReservedSecurityLevel.Roles.withoutChildren())));

    /**
     * A null set becomes an empty set, so securityLevels() never returns null to its callers.
     */
    public SecurityLevelsResource {
        securityLevels = securityLevels == null ? ImmutableSet.of() : securityLevels;
    }

    /**
     * Marks "name" as required, and its "children" items refer to the SecurityLevel schema, which
     * makes the schema recursive for a tree of any depth.
     */
    public static JsonObject getJsonSchema() {
        return
            SchemaUtil
                .builder()
                .property("name", JsonType.STRING, "The name of the security level.").required()
                .property("description", JsonType.STRING, "A description of the security level.")
                .property("children", subChildren -> subChildren
                    .type(JsonType.ARRAY)
                    .items(ref -> ref.ref("#/components/schemas/SecurityLevel"))
                    .description("Security levels that are children of this security level.")
                ).build();
    }

    public static class GsonAdapter implements JsonDeserializer<SecurityLevelsResource>,
        JsonSerializer<SecurityLevelsResource> {

        @Override
        public SecurityLevelsResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonArray jsonArray = jsonObject.getAsJsonArray(SECURITY_LEVELS);
            ImmutableSet.Builder<SecurityLevelConfig> builder = ImmutableSet.builder();
            // The builder keeps elements in array order and drops any element equal to an earlier
            // one.
            for (JsonElement jsonElement : jsonArray) {
                builder.add(context.<SecurityLevelConfig>deserialize(jsonElement, SecurityLevelConfig.class));
            }
            return new SecurityLevelsResource(builder.build());
        }

        @Override
        public JsonElement serialize(SecurityLevelsResource src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            // Levels are written in set iteration order, which is the order in which they were
            // added, so the order survives a write and a read.
            for (SecurityLevelConfig securityLevel : src.securityLevels()) {
                jsonArray.add(context.serialize(securityLevel));
            }
            jsonObject.add(SECURITY_LEVELS, jsonArray);
            return jsonObject;
        }
    }
}
