/*
 * Describes a tree of derived security levels as stored configuration, where each level has a
 * name, an optional typed policy configuration and child levels. The Gson adapter reads and writes
 * this tree recursively. It hands the policy and each child back to the context, so nested levels
 * reach this adapter again when it is registered for the class.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DerivedPolicySecurityLevelConfig {
    private final String name;

    private final DerivedSecurityLevelPolicyConfig policy;

    /**
     * The adapter collects children into a set, so equal children in the JSON collapse into one.
     */
    private final ImmutableCollection<DerivedPolicySecurityLevelConfig> children;

    /**
     * Private; instances are created only by the nested Gson adapter.
     */
    private DerivedPolicySecurityLevelConfig(
            @Nonnull String name,
            @Nullable DerivedSecurityLevelPolicyConfig policy,
            @Nonnull ImmutableCollection<DerivedPolicySecurityLevelConfig> children) {
        this.name = name;
        this.policy = policy;
        this.children = children;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public Optional<DerivedSecurityLevelPolicyConfig> getPolicy() {
        return Optional.ofNullable(policy);
    }

    @Nonnull
    public ImmutableCollection<DerivedPolicySecurityLevelConfig> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DerivedPolicySecurityLevelConfig that = (DerivedPolicySecurityLevelConfig) o;
        // Children are compared as collections of configs whose own equals recurses, so two trees
        // are equal only when every level matches.
        return Objects.equals(name, that.name) &&
            Objects.equals(policy, that.policy) &&
            Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, policy, children);
    }

    public static class GsonAdapter implements
            JsonDeserializer<DerivedPolicySecurityLevelConfig>,
            JsonSerializer<DerivedPolicySecurityLevelConfig> {

        private static final String NAME_KEY = "name";

        private static final String POLICY_KEY = "policy";

        private static final String CHILDREN_KEY = "children";

        @Override public DerivedPolicySecurityLevelConfig deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Unlike policy, name is read without a has check, so every level in the JSON is
            // expected to carry it.
            final String name = jsonObject.get(NAME_KEY).getAsString();

            final DerivedSecurityLevelPolicyConfig policy;
            // A missing policy key leaves the field null, which getPolicy exposes as empty; such a
            // level can still have children.
            if (jsonObject.has(POLICY_KEY)) {
                policy = jsonDeserializationContext.deserialize(
                    jsonObject.get(POLICY_KEY),
                    DerivedSecurityLevelPolicyConfig.class
                );
            }
            else {
                policy = null;
            }

            // children is also read without a has check, so a leaf level is written as an empty
            // array rather than as an absent key. Each element is turned back into a config
            // through the context.
            final ImmutableCollection<DerivedPolicySecurityLevelConfig> children = StreamSupport.stream(
                jsonObject.getAsJsonArray(CHILDREN_KEY).spliterator(),
                false
            ).map(child ->
                    (DerivedPolicySecurityLevelConfig) jsonDeserializationContext.deserialize(
                        child,
                        DerivedPolicySecurityLevelConfig.class
                    )
            ).collect(ImmutableSet.toImmutableSet());

            return new DerivedPolicySecurityLevelConfig(name, policy, children);
        }

        @Override public JsonElement serialize(
                DerivedPolicySecurityLevelConfig derivedPolicySecurityLevelConfig,
                Type type,
                JsonSerializationContext jsonSerializationContext) {
            final JsonObject jsonObject = new JsonObject();

            // name is written as a plain string property, which matches the getAsString read.
            jsonObject.addProperty(NAME_KEY, derivedPolicySecurityLevelConfig.getName());

            // The policy key is left out entirely when there is no policy, matching the has check
            // in deserialize.
            derivedPolicySecurityLevelConfig.getPolicy().ifPresent(
                policy -> jsonObject.add(
                    POLICY_KEY,
                    jsonSerializationContext.serialize(policy, DerivedSecurityLevelPolicyConfig.class)
                )
            );

            // A children array is always written, empty for a leaf, which deserialize needs
            // because it reads that key unconditionally. The three-argument collect fills the
            // array in stream order, and JsonArray::addAll only joins partial arrays from a
            // parallel stream.
            jsonObject.add(
                CHILDREN_KEY,
                derivedPolicySecurityLevelConfig.getChildren().stream().map(
                    child -> jsonSerializationContext.serialize(
                        child,
                        DerivedPolicySecurityLevelConfig.class
                    )
                ).collect(
                    JsonArray::new,
                    JsonArray::add,
                    JsonArray::addAll
                )
            );

            return jsonObject;
        }
    }
}
