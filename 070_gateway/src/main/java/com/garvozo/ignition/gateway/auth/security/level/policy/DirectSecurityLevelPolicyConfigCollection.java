/*
 * Holds security level grants in two lookup tables, one keyed by user id and one by user name, and
 * converts them to and from JSON. Deserialize reads an object with optional id and username
 * members. Each member maps a key to a single grant object or to an array of them, and every grant
 * is decoded through the context as SecurityLevelConfig. Serialize writes both members back with a
 * collection for each key. Both maps cannot change once built, and the package-private lookups
 * return an empty Optional for unknown keys.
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

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

/**
 * Security level grants keyed by user id and by user name.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public class DirectSecurityLevelPolicyConfigCollection {

    @NonNull
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById;

    @NonNull
    private final ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName;

    /**
     * Starts with two empty maps, which serialize to an object that has both keys present and
     * empty.
     */
    public DirectSecurityLevelPolicyConfigCollection() {
        this(ImmutableMap.of(), ImmutableMap.of());
    }

    private DirectSecurityLevelPolicyConfigCollection(@NonNull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById,
                                                      @NonNull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName) {
        this.grantsById = grantsById;
        this.grantsByUserName = grantsByUserName;
    }

    public @NonNull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> getGrantsById() {
        return grantsById;
    }

    public @NonNull ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> getGrantsByUserName() {
        return grantsByUserName;
    }

    /**
     * An unknown id gives an empty Optional rather than an empty collection, so callers can tell a
     * missing user apart from a user who has no grants.
     */
    @NonNull Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsById(@NonNull String id) {
        return Optional.ofNullable(grantsById.get(id));
    }

    @NonNull Optional<ImmutableCollection<SecurityLevelConfig>> getGrantsByUserName(@NonNull String userName) {
        return Optional.ofNullable(grantsByUserName.get(userName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectSecurityLevelPolicyConfigCollection that = (DirectSecurityLevelPolicyConfigCollection) o;
        return Objects.equals(grantsById, that.grantsById) && Objects.equals(grantsByUserName, that.grantsByUserName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(grantsById, grantsByUserName);
    }

    public static class GsonAdapter implements JsonDeserializer<DirectSecurityLevelPolicyConfigCollection>,
            JsonSerializer<DirectSecurityLevelPolicyConfigCollection> {

        /**
         * The anonymous TypeToken subclass keeps the element type SecurityLevelConfig available at
         * runtime. The plain Collection class would lose that type through erasure when each grant
         * list is serialized.
         */
        private static final Type SEC_LVL_CFG_CLXN_TYPE =
                new TypeToken<Collection<SecurityLevelConfig>>() {
                }.getType();
        /**
         * These are enum constant names, so the JSON keys are exactly id and username.
         */
        private static final String ID_KEY = UserAttribute.id.name();
        private static final String USERNAME_KEY = UserAttribute.username.name();

        // A single object becomes a one-element collection; anything other than an object or array yields none.
        private static @NonNull ImmutableCollection<JsonElement> jsonElementToImmutableCollection(@NonNull JsonElement jsonElement) {

            if (jsonElement.isJsonObject()) {
                return ImmutableSet.of(jsonElement);
            } else if (jsonElement.isJsonArray()) {
                // copyOf also drops any element that equals an earlier one.
                return ImmutableSet.copyOf(jsonElement.getAsJsonArray());
            } else {
                return ImmutableSet.of();
            }
        }

        /**
         * Both maps use this, and the key passes through unchanged whether it is a user id or a
         * user name. Example: u1 -> [g1, g2] yields Pair(u1, {g1, g2}), u1 -> {g1} yields Pair(u1,
         * {g1}), and u1 -> true yields Pair(u1, {}), an empty grant set.
         */
        private static @NonNull Pair<String, ImmutableCollection<SecurityLevelConfig>> processEntry(Map.@NonNull Entry<String, JsonElement> entry,
                                                                                                    @NonNull JsonDeserializationContext context) {
            var id = entry.getKey();
            ImmutableCollection<SecurityLevelConfig> grants = DirectSecurityLevelPolicyConfigCollection.GsonAdapter.jsonElementToImmutableCollection(entry.getValue())
                    .stream()
                    .map(elem -> (SecurityLevelConfig) context.deserialize(elem, SecurityLevelConfig.class))
                    .collect(ImmutableSet.toImmutableSet());
            return Pair.of(id, grants);
        }

        @Override
        public @NonNull DirectSecurityLevelPolicyConfigCollection deserialize(JsonElement jsonElement,
                                                                              Type type,
                                                                              JsonDeserializationContext context) {

            var jsonObject = jsonElement.getAsJsonObject();
            // A missing id or username member falls back to an empty object, so either one may be
            // absent, but a member that is present must be an object.
            var byId = jsonObject.has(ID_KEY) ? jsonObject.get(ID_KEY).getAsJsonObject() : new JsonObject();
            var byUserName = jsonObject.has(USERNAME_KEY) ? jsonObject.get(USERNAME_KEY).getAsJsonObject() : new JsonObject();

            // Each key becomes one map entry whose value is the grant set that processEntry
            // decodes for it.
            var grantsById = byId.entrySet()
                    .stream()
                    .map(entry -> processEntry(entry, context))
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));

            var grantsByUserName = byUserName.entrySet()
                    .stream()
                    .map(entry -> processEntry(entry, context))
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));

            return new DirectSecurityLevelPolicyConfigCollection(grantsById, grantsByUserName);

        }

        @Override
        public @NonNull JsonElement serialize(DirectSecurityLevelPolicyConfigCollection directSecLevelPolicyConfigCollection,
                                              Type type,
                                              JsonSerializationContext context) {

            var jsonObject = new JsonObject();
            var byId = new JsonObject();
            var byUserName = new JsonObject();

            // Each value is serialized with the Collection type, so a grant that was read from a
            // single object is written back as a collection, not as the bare object.
            directSecLevelPolicyConfigCollection.grantsById.forEach((key, value) -> byId.add(key, context.serialize(value, SEC_LVL_CFG_CLXN_TYPE)));
            directSecLevelPolicyConfigCollection.grantsByUserName.forEach((key, value) -> byUserName.add(key, context.serialize(value, SEC_LVL_CFG_CLXN_TYPE)));

            // Both keys are written every time, even when empty, so the output never depends on
            // the fallback for absent keys in deserialize.
            jsonObject.add(ID_KEY, byId);
            jsonObject.add(USERNAME_KEY, byUserName);

            return jsonObject;
        }
    }
}
