/*
 * Models a tree of named security levels in which each node may carry a policy config and holds
 * its child nodes, and converts that tree to and from JSON. The nested adapter's deserialize reads
 * a name, an optional policy and a children array, hands the policy and each child back to the
 * context, and builds the node through the private constructor; serialize writes the same three
 * keys back out. Nodes cannot change once built, and equality compares name, policy and children
 * together, so two trees are equal only when every level matches.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A named security level with an optional derived policy and a collection of nested child levels.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public class DerivedPolicySecurityLevelConfig {

    private final String name;

    /**
     * Null when the JSON had no policy key; getPolicy wraps it in an Optional so callers never
     * handle the null directly.
     */
    @Nullable
    private final DerivedSecurityLevelPolicyConfig policy;

    /**
     * The adapter builds this as an ImmutableSet, so children keep the order they had in the JSON,
     * duplicates collapse into one entry, and equals compares them with set semantics.
     */
    @NonNull
    private final ImmutableCollection<DerivedPolicySecurityLevelConfig> children;

    private DerivedPolicySecurityLevelConfig(@NonNull String name,
                                             @Nullable DerivedSecurityLevelPolicyConfig policy,
                                             @NonNull ImmutableCollection<DerivedPolicySecurityLevelConfig> children) {
        this.name = name;
        this.policy = policy;
        this.children = children;
    }

    /**
     * Gets the name associated with this {@link DerivedPolicySecurityLevelConfig}.
     * @return the name
     */
    public @NonNull String getName() {
        return name;
    }

    /**
     * Gets the policy of this {@link DerivedPolicySecurityLevelConfig}, if one is defined.
     * @return the optional policy
     */
    public @NonNull Optional<DerivedSecurityLevelPolicyConfig> getPolicy() {
        return Optional.ofNullable(policy);
    }

    /**
     * Gets all the children defined by this {@link DerivedPolicySecurityLevelConfig}.
     * @return an immutable collection of children
     */
    public @NonNull ImmutableCollection<DerivedPolicySecurityLevelConfig> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DerivedPolicySecurityLevelConfig that = (DerivedPolicySecurityLevelConfig) o;
        // The children comparison calls each child's equals in turn, so equality and the matching
        // hashCode cover the whole subtree below this node.
        return Objects.equals(name, that.name) && Objects.equals(policy, that.policy) && Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, policy, children);
    }

    public static class GsonAdapter implements JsonDeserializer<DerivedPolicySecurityLevelConfig>,
            JsonSerializer<DerivedPolicySecurityLevelConfig> {

        private static final String NAME_KEY = "name";
        private static final String POLICY_KEY = "policy";
        private static final String CHILDREN_KEY = "children";

        @Override
        public DerivedPolicySecurityLevelConfig deserialize(JsonElement jsonElement,
                                                            Type type,
                                                            JsonDeserializationContext jsonDeserializationContext) {

            var jsonObject = jsonElement.getAsJsonObject();
            // The name key is read without a has check, so unlike policy it must be present in
            // every node.
            var name = jsonObject.get(NAME_KEY).getAsString();

            DerivedSecurityLevelPolicyConfig policy;
            if (jsonObject.has(POLICY_KEY)) {
                // Policy decoding is delegated to the context for
                // DerivedSecurityLevelPolicyConfig, so the adapter registered for that type
                // decides how the policy JSON is shaped.
                policy = jsonDeserializationContext.deserialize(jsonObject.get(POLICY_KEY),
                        DerivedSecurityLevelPolicyConfig.class);
            } else {
                policy = null;
            }

            // The children key must hold an array, which may be empty. Each element goes back
            // through the context as this same type, which lets a registered adapter read nested
            // levels recursively. Example: children [A, B, A], where both A entries are equal,
            // collect to a set of two, A then B.
            var children = StreamSupport.stream(jsonObject.getAsJsonArray(CHILDREN_KEY).spliterator(), false)
                    .map(child -> (DerivedPolicySecurityLevelConfig) jsonDeserializationContext.deserialize(child, DerivedPolicySecurityLevelConfig.class))
                    .collect(ImmutableSet.toImmutableSet());

            return new DerivedPolicySecurityLevelConfig(name, policy, children);
        }

        @Override
        public JsonElement serialize(DerivedPolicySecurityLevelConfig derivedPolicySecurityLevelConfig,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {

            var jsonObject = new JsonObject();

            jsonObject.addProperty(NAME_KEY, derivedPolicySecurityLevelConfig.getName());
            // The policy key is written only when a policy is present, so a node that was read
            // without a policy serializes back without that key.
            derivedPolicySecurityLevelConfig.getPolicy().ifPresent(policy -> jsonObject.add(POLICY_KEY, jsonSerializationContext.serialize(policy, DerivedSecurityLevelPolicyConfig.class)));
            // Children are always written, as an empty array for a leaf, because deserialize needs
            // this key. The three-argument collect creates the JsonArray, adds each serialized
            // child, and merges partial arrays.
            jsonObject.add(CHILDREN_KEY, derivedPolicySecurityLevelConfig.getChildren()
                    .stream()
                    .map(child -> jsonSerializationContext.serialize(child, DerivedPolicySecurityLevelConfig.class))
                    .collect(JsonArray::new,
                            JsonArray::add,
                            JsonArray::addAll));

            return jsonObject;
        }
    }
}
