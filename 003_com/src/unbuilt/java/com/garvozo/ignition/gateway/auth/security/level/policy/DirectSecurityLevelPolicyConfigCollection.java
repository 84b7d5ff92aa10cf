/*
 * Holds security-level grants under two independent lookups, one keyed by user id and one by
 * username, and converts them to and from JSON through the nested Gson adapter. Deserialization
 * reads a JSON object whose keys are the names of the id and username enum constants. Each of
 * those maps a key to one grant object or an array of them, and the result is built into immutable
 * maps. Serialization writes the same shape back. The maps are not changed after construction, so
 * instances compare by value through equals and hashCode.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

public class DirectSecurityLevelPolicyConfigCollection {
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById;
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName;

    /**
     * Yields an instance with no grants, so every lookup on it returns an empty Optional.
     */
    public DirectSecurityLevelPolicyConfigCollection() {
        this(ImmutableMap.of(), ImmutableMap.of());
    }

    private DirectSecurityLevelPolicyConfigCollection(
        @Nonnull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById,
        @Nonnull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName) {
        this.grantsById = grantsById;
        this.grantsByUserName = grantsByUserName;
    }

    /**
     * An empty Optional means the id has no entry at all. A present but empty collection means the
     * entry existed with a value that was neither an object nor an array, such as null.
     */
    @Nonnull
    Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsById(@Nonnull String id) {
        return Optional.ofNullable(this.grantsById.get(id));
    }

    @Nonnull
    Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsByUserName(@Nonnull String userName) {
        return Optional.ofNullable(this.grantsByUserName.get(userName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectSecurityLevelPolicyConfigCollection that = (DirectSecurityLevelPolicyConfigCollection) o;
        return Objects.equals(this.grantsById, that.grantsById) &&
            Objects.equals(this.grantsByUserName, that.grantsByUserName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(grantsById, grantsByUserName);
    }

    public static class GsonAdapter implements JsonDeserializer<DirectSecurityLevelPolicyConfigCollection>,
        JsonSerializer<DirectSecurityLevelPolicyConfigCollection> {

        /**
         * TypeToken keeps the generic element type, so the context serializes each element as a
         * SecurityLevelConfig rather than as a raw collection.
         */
        private static final Type SEC_LVL_CFG_CLXN_TYPE = new TypeToken<Collection<SecurityLevelConfig>>() {
        }.getType();
        /**
         * The JSON key names come from the enum constant names, so renaming those constants
         * changes the stored format.
         */
        private static final String ID_KEY = UserAttribute.id.name();
        private static final String USERNAME_KEY = UserAttribute.username.name();

        /**
         * Lets an entry hold either one grant object or an array of them. An object becomes a
         * one-element set, and an array is copied into a set, so elements that are equal as
         * JsonElements collapse into one.
         */
        @Nonnull
        private static ImmutableCollection<JsonElement> jsonElementToImmutableCollection(@Nonnull JsonElement jsonElement) {
            ImmutableCollection<JsonElement> elements;
            if (jsonElement.isJsonObject()) {
                elements = ImmutableSet.of(jsonElement);
            } else if (jsonElement.isJsonArray()) {
                elements = ImmutableSet.copyOf(jsonElement.getAsJsonArray());
            } else { // Anything else (e.g. JsonNull) yields no grants.
                elements = ImmutableSet.of();
            }
            return elements;
        }

        @Nonnull
        private static Pair<String, ImmutableCollection<SecurityLevelConfig>> processEntry(
            @Nonnull Map.Entry<String, JsonElement> entry, @Nonnull JsonDeserializationContext context) {
            String id = entry.getKey();
            // Each element is deserialized as a SecurityLevelConfig, and collecting into a set
            // drops grants that compare equal. For example, an entry holding an array of three
            // grant objects, two of them equal, yields a two-element collection.
            ImmutableCollection<SecurityLevelConfig> grants = jsonElementToImmutableCollection(entry.getValue())
                .stream()
                .map(elem -> context.<SecurityLevelConfig>deserialize(elem, SecurityLevelConfig.class))
                .collect(ImmutableSet.toImmutableSet());
            return Pair.of(id, grants);
        }

        @Override
        @Nonnull
        public DirectSecurityLevelPolicyConfigCollection deserialize(
            JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            // The top-level element must be a JSON object. A missing id or username key is treated
            // as an empty object, so either section may be left out.
            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonObject byId = jsonObject.has(ID_KEY) ? jsonObject.get(ID_KEY).getAsJsonObject() : new JsonObject();
            JsonObject byUserName = jsonObject.has(USERNAME_KEY) ?
                jsonObject.get(USERNAME_KEY).getAsJsonObject() : new JsonObject();
            ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById = byId.entrySet()
                .stream()
                .map(entry -> processEntry(entry, context))
                .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
            ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName = byUserName.entrySet()
                .stream()
                .map(entry -> processEntry(entry, context))
                .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
            return new DirectSecurityLevelPolicyConfigCollection(grantsById, grantsByUserName);
        }

        /**
         * Always writes both the id and username sections, even when they are empty. Every value
         * is written as an array, so an entry that was read from a single grant object comes back
         * as a one-element array.
         */
        @Override
        @Nonnull
        public JsonElement serialize(
            DirectSecurityLevelPolicyConfigCollection dslPoliCfgCol, Type type, JsonSerializationContext context) {
            final JsonObject jsonObject = new JsonObject();
            final JsonObject byId = new JsonObject();
            final JsonObject byUserName = new JsonObject();
            dslPoliCfgCol.grantsById.forEach((key, value) -> byId.add(
                key, context.serialize(value, SEC_LVL_CFG_CLXN_TYPE)));
            dslPoliCfgCol.grantsByUserName.forEach((key, value) -> byUserName.add(
                key, context.serialize(value, SEC_LVL_CFG_CLXN_TYPE)));
            jsonObject.add(ID_KEY, byId);
            jsonObject.add(USERNAME_KEY, byUserName);
            return jsonObject;
        }
    }

}
