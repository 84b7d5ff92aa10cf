/*
 * Holds the security levels to grant to users, in two immutable maps: one keyed by user id and one
 * keyed by user name. Lookups return an Optional that is empty when no entry matches the key
 * exactly. The nested GsonAdapter reads and writes this as a JSON object with "id" and "username"
 * properties, each mapping keys to lists of security levels. getJsonSchema describes that same
 * JSON shape, with titles and descriptions taken from the resource bundle registered when the
 * class loads.
 */
package com.garvozo.ignition.gateway.auth.user.grants;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UserGrantsConfig {
    /**
     * These constant names are the JSON property names, "id" and "username", used by the adapter
     * and the schema alike.
     */
    private static final String ID = UserAttribute.id.name();
    private static final String USERNAME = UserAttribute.username.name();

    static {
        // Registers this class's resource bundle once, so the i18n lookups behind getJsonSchema
        // can find the keys.
        BundleUtil.get().addBundle(UserGrantsConfig.class);
    }

    /**
     * Key is an exact user id or user name; value is the set of security levels granted to that
     * user.
     */
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById;
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName;

    /**
     * Empty maps, so every lookup on this instance returns an empty Optional.
     */
    public UserGrantsConfig() {
        this.grantsById = ImmutableMap.of();
        this.grantsByUserName = ImmutableMap.of();
    }

    public UserGrantsConfig(
            ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById,
            ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName
    ) {
        this.grantsById = Objects.requireNonNull(grantsById, "grantsById cannot be null");
        this.grantsByUserName = Objects.requireNonNull(grantsByUserName, "grantsByUserName cannot be null");
    }

    /**
     * Exact, case-sensitive key match; a missing key gives Optional.empty rather than an empty
     * collection.
     */
    public Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsById(String id) {
        var securityLevels = grantsById.get(id);
        return Optional.ofNullable(securityLevels);
    }

    public Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsByUserName(String userName) {
        var securityLevels = grantsByUserName.get(userName);
        return Optional.ofNullable(securityLevels);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {return false;}

        UserGrantsConfig that = (UserGrantsConfig) o;

        // Equal when both maps hold the same entries, which makes a deserialized copy comparable
        // to the instance it was written from.
        return Objects.equals(grantsById, that.grantsById) && Objects.equals(grantsByUserName, that.grantsByUserName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(grantsById, grantsByUserName);
    }

    @Override
    public String toString() {
        return "UserGrantsConfig{" + "grantsById=" +
                grantsById +
                ", grantsByUserName=" +
                grantsByUserName +
                '}';
    }

    public static class GsonAdapter implements JsonDeserializer<UserGrantsConfig>, JsonSerializer<UserGrantsConfig> {
        /**
         * A single object is treated as a one-element list and an array as a list; any other
         * element, such as a string or JSON null, gives an empty set, so that key ends up with no
         * grants rather than failing.
         */
        private static ImmutableCollection<JsonElement> jsonElementToImmutableCollection(JsonElement jsonElement) {
            if (jsonElement.isJsonObject()) {
                return ImmutableSet.of(jsonElement);
            }
            if (jsonElement.isJsonArray()) {
                return ImmutableSet.copyOf(jsonElement.getAsJsonArray());
            }
            return ImmutableSet.of();
        }

        private static Pair<String, ImmutableCollection<SecurityLevelConfig>> processEntry(
                Map.Entry<String, JsonElement> entry, JsonDeserializationContext context
        ) {
            var id = entry.getKey();
            var jsonElement = entry.getValue();
            // Each element goes through the context so the registered SecurityLevelConfig adapter
            // does the work; collecting into a set merges equal levels.
            var grants = jsonElementToImmutableCollection(jsonElement).stream()
                    .map(elem -> context.deserialize(elem, SecurityLevelConfig.class))
                    .map(SecurityLevelConfig.class::cast)
                    .collect(ImmutableSet.toImmutableSet());
            return Pair.of(id, grants);
        }

        private static ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> deserialize(
                JsonDeserializationContext context, JsonObject jsonObject, String propertyName
        ) {
            // A missing property gives an empty map, which matches what the no-argument
            // constructor produces.
            if (!jsonObject.has(propertyName)) {
                return ImmutableMap.of();
            }
            // For example, {"bob": [{...}, {...}], "amy": {...}} gives bob two levels and amy one.
            return jsonObject.get(propertyName)
                    .getAsJsonObject()
                    .entrySet()
                    .stream()
                    .map(entry -> processEntry(entry, context))
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
        }

        @Override
        public UserGrantsConfig deserialize(
                JsonElement jsonElement, Type type, JsonDeserializationContext context
        ) {
            // The top level must be an object; the "id" and "username" properties are each
            // optional.
            var jsonObject = jsonElement.getAsJsonObject();
            var grantsById = deserialize(context, jsonObject, ID);
            var grantsByUserName = deserialize(context, jsonObject, USERNAME);
            return new UserGrantsConfig(grantsById, grantsByUserName);
        }

        /**
         * Every entry is written as an array, even when it was read from a single object, so one
         * round trip turns the short form into a one-element array.
         */
        private static JsonObject serialize(
                JsonSerializationContext context, ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grants
        ) {
            var jsonObject = new JsonObject();
            for (var entry : grants.entrySet()) {
                var key = entry.getKey();
                var value = entry.getValue();
                var jsonArray = new JsonArray(value.size());
                for (var config : value) {
                    // serialize with the declared SecurityLevelConfig type rather than the runtime type
                    JsonElement jsonElement = context.serialize(config, SecurityLevelConfig.class);
                    jsonArray.add(jsonElement);
                }
                jsonObject.add(key, jsonArray);
            }
            return jsonObject;
        }

        @Override
        public JsonElement serialize(UserGrantsConfig userGrantsConfig, Type type, JsonSerializationContext context) {
            // Both properties are always written, as empty objects when there are no grants;
            // reading them back gives empty maps, so the result equals the original.
            var jsonObject = new JsonObject();

            var byId = serialize(context, userGrantsConfig.grantsById);
            jsonObject.add(ID, byId);

            var byUserName = serialize(context, userGrantsConfig.grantsByUserName);
            jsonObject.add(USERNAME, byUserName);

            return jsonObject;
        }
    }

    /**
     * Builds bundle keys from the simple class name, the property with its first letter
     * upper-cased, and the suffix; for example, title("username") looks up
     * "UserGrantsConfig.Username.Title".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", UserGrantsConfig.class.getSimpleName(),
                StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Each property is an object whose arbitrary keys map to arrays of the shared SecurityLevel
     * component schema; unlike the deserializer, the schema does not describe the single-object
     * form.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property(
                        ID,
                        grantsByIdSchema -> grantsByIdSchema.type(JsonType.OBJECT)
                                .title(title(ID))
                                .description(description(ID))
                                .additionalProperties(grantByIdSchema -> grantByIdSchema.type(JsonType.ARRAY)
                                        .items(i -> i.ref("#/components/schemas/SecurityLevel")))
                )
                .property(
                        USERNAME,
                        grantsByUsernameSchema -> grantsByUsernameSchema.type(JsonType.OBJECT)
                                .title(title(USERNAME))
                                .description(description(USERNAME))
                                .additionalProperties(grantByUsernameSchema -> grantByUsernameSchema.type(JsonType.ARRAY)
                                        .items(i -> i.ref("#/components/schemas/SecurityLevel")))
                )
                .build();
    }
}
