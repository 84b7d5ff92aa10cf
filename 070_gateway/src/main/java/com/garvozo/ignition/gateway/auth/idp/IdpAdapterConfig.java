/*
 * Holds an identity provider adapter's name, description, web auth strategy, user attribute
 * mapper, and direct and derived security level policies in final fields, and converts them to and
 * from JSON. Instances are created only by Builder.build(), which rejects any missing field.
 * fromJson reaches the same builder through GsonAdapter.deserialize, so parsed configs and
 * hand-built configs obey the same rules. The name is kept as an IdpAdapterName, so getName(),
 * toJson() and equals() all see its sanitized form rather than the raw input. The static GSON
 * instance carries the adapters for the nested config types, and GsonAdapter reaches them through
 * its serialization contexts.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.stream.JsonReader;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedPolicySecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicyConfigCollection;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;

/**
 * Storage class for persisting the configuration of an Identity Provider (IdP) Adapter.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public class IdpAdapterConfig {

    /**
     * Shared by fromJson and toJson. GsonAdapter passes nested values to its context, which
     * resolves them through the adapters registered on this instance.
     */
    public static final Gson GSON;

    static {
        // Built once when the class is initialized. Registering IdpAdapterConfig's own GsonAdapter
        // is what makes GSON calls with IdpAdapterConfig.class use the custom keys in GsonAdapter
        // instead of the field names.
        GSON = new GsonBuilder()
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthStrategyConfig.class, new WebAuthStrategyConfig.GsonAdapter())
            .registerTypeAdapter(UserAttributeMapperConfig.class, new UserAttributeMapperConfig.GsonAdapter())
            .registerTypeAdapter(
                DirectSecurityLevelPolicyConfigCollection.class,
                new DirectSecurityLevelPolicyConfigCollection.GsonAdapter()
            ).registerTypeAdapter(
                DerivedSecurityLevelPolicyConfig.class,
                new DerivedSecurityLevelPolicyConfig.GsonAdapter()
            ).registerTypeAdapter(
                DerivedPolicySecurityLevelConfig.class,
                new DerivedPolicySecurityLevelConfig.GsonAdapter()
            )
            .registerTypeAdapter(IdpAdapterConfig.class, new GsonAdapter())
            .create();
    }

    /**
     * Stored as an IdpAdapterName rather than a String, so equality and hashing compare the
     * lowercased sanitized name.
     */
    private final IdpAdapterName name;
    private final String description;
    private final WebAuthStrategyConfig authStrategyConfig;
    private final UserAttributeMapperConfig userAttributeMapperConfig;
    private final DirectSecurityLevelPolicyConfigCollection directPolicies;
    private final ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies;

    private IdpAdapterConfig(
        @NonNull String name,
        @NonNull String description,
        @NonNull WebAuthStrategyConfig authStrategyConfig,
        @NonNull UserAttributeMapperConfig userAttributeMapperConfig,
        @NonNull DirectSecurityLevelPolicyConfigCollection directPolicies,
        @NonNull ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies
    ) {
        // Wraps the raw name without checking it. For example, "my-idp" is later reported by
        // getName() as "my_idp".
        this.name = IdpAdapterName.of(name);
        this.description = description;
        this.authStrategyConfig = authStrategyConfig;
        this.userAttributeMapperConfig = userAttributeMapperConfig;
        this.directPolicies = directPolicies;
        this.derivedPolicies = derivedPolicies;
    }

    public @NonNull String getName() {
        // Returns the sanitized name, not the string given to the builder. For example, "9 Lives"
        // gives "__Lives", because the leading digit and the space each become '_'.
        return name.toString();
    }

    public @NonNull String getDescription() {
        return description;
    }

    /**
     *
     * @return the {@link WebAuthStrategyConfig} for the IdP Adapter
     */
    public @NonNull WebAuthStrategyConfig getWebAuthStrategyConfig() {
        return authStrategyConfig;
    }

    /**
     * @return the {@link UserAttributeMapperConfig} for the IdP Adapter
     */
    public @NonNull UserAttributeMapperConfig getUserAttributeMapperConfig() {
        return userAttributeMapperConfig;
    }

    /**
     * @return the {@link DirectSecurityLevelPolicyConfigCollection} configuring Direct Security Levels.
     */
    public @NonNull DirectSecurityLevelPolicyConfigCollection getDirectPolicies() {
        return directPolicies;
    }

    /**
     * @return the {@link ImmutableCollection} of {@link DerivedPolicySecurityLevelConfig}s.
     */
    public @NonNull ImmutableCollection<DerivedPolicySecurityLevelConfig> getDerivedPolicies() {
        return derivedPolicies;
    }

    public static @NonNull IdpAdapterConfig fromJson(@NonNull String json) {
        // All field handling happens in GsonAdapter.deserialize, so a malformed or incomplete
        // document fails there or in build().
        return GSON.fromJson(json, IdpAdapterConfig.class);
    }

    public static @NonNull IdpAdapterConfig fromJson(@NonNull JsonReader json) {
        return GSON.fromJson(json, IdpAdapterConfig.class);
    }

    public @NonNull String toJson() {
        // Produces the form written by GsonAdapter.serialize: the sanitized name plus all six
        // keys, including an empty derivedSecurityLevelPolicies array when there are no derived
        // policies.
        return GSON.toJson(this, IdpAdapterConfig.class);
    }

    public void toJson(@NonNull JsonWriter writer) {
        // Gives the same output as toJson(), but writes it into the given writer.
        GSON.toJson(this, IdpAdapterConfig.class, writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IdpAdapterConfig that = (IdpAdapterConfig) o;
        // Names compare through IdpAdapterName.equals. For example, configs named "Main-IdP" and
        // "main_idp" whose other parts are equal are equal, since both names lower to "main_idp".
        return Objects.equals(name, that.name) &&
            Objects.equals(description, that.description) &&
            Objects.equals(authStrategyConfig, that.authStrategyConfig) &&
            Objects.equals(userAttributeMapperConfig, that.userAttributeMapperConfig) &&
            Objects.equals(directPolicies, that.directPolicies) &&
            Objects.equals(derivedPolicies, that.derivedPolicies);
    }

    @Override
    public int hashCode() {
        // Hashes the IdpAdapterName, whose hashCode also uses the lowercased sanitized name, so
        // hashCode stays consistent with equals.
        return Objects.hash(name, description, authStrategyConfig, userAttributeMapperConfig, directPolicies, derivedPolicies);
    }

    /**
     * @return an empty {@link Builder}
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * @param config the {@link IdpAdapterConfig} to populate the state of the returned builder
     * @return a {@link Builder} initialized from the provided {@link IdpAdapterConfig}
     */
    public static @NonNull Builder builder(@NonNull IdpAdapterConfig config) {
        // Copies every field, so the builder receives the already-sanitized name. Sanitizing is
        // idempotent, so building again gives an equal config.
        return builder()
            .name(config.getName())
            .description(config.getDescription())
            .authStrategyConfig(config.getWebAuthStrategyConfig())
            .userAttributeMapperConfig(config.getUserAttributeMapperConfig())
            .directPolicies(config.getDirectPolicies())
            .derivedPolicies(config.getDerivedPolicies());
    }

    public static class Builder {
        private String name;
        private String description;
        private WebAuthStrategyConfig authStrategyConfig;
        private UserAttributeMapperConfig userAttributeMapperConfig;
        private DirectSecurityLevelPolicyConfigCollection directPolicies;
        private ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies;

        private Builder() {
        }

        public @NonNull Builder name(@NonNull String name) {
            this.name = name;
            return this;
        }

        public @NonNull Builder description(@NonNull String description) {
            this.description = description;
            return this;
        }

        public @NonNull Builder authStrategyConfig(@NonNull WebAuthStrategyConfig authStrategyConfig) {
            this.authStrategyConfig = authStrategyConfig;
            return this;
        }

        public @NonNull Builder userAttributeMapperConfig(@NonNull UserAttributeMapperConfig userAttributeMapperConfig) {
            this.userAttributeMapperConfig = userAttributeMapperConfig;
            return this;
        }

        public @NonNull Builder directPolicies(@NonNull DirectSecurityLevelPolicyConfigCollection directPolicies) {
            this.directPolicies = directPolicies;
            return this;
        }

        public @NonNull Builder derivedPolicies(
            @NonNull ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies
        ) {
            this.derivedPolicies = derivedPolicies;
            return this;
        }

        /**
         * @return a new {@link IdpAdapterConfig} configured with the current values of this {@link Builder}.
         */
        public @NonNull IdpAdapterConfig build() {
            // Each failed check throws IllegalArgumentException naming the first missing field.
            // Names are checked only for null, so an empty name passes.
            Preconditions.checkArgument(name != null, "Name cannot be null");
            Preconditions.checkArgument(description != null, "Description cannot be null");
            Preconditions.checkArgument(authStrategyConfig != null, "WebAuthStrategyConfig cannot be null");
            Preconditions.checkArgument(userAttributeMapperConfig != null, "UserAttributeMapperConfig cannot be null");
            Preconditions.checkArgument(directPolicies != null, "DirectSecurityLevelPolicyConfigCollection cannot be null");
            Preconditions.checkArgument(
                derivedPolicies != null,
                "ImmutableCollection of DerivedPolicySecurityLevelConfigs cannot be null"
            );
            // The only call to the private constructor, so every instance has all six fields set.
            return new IdpAdapterConfig(
                name, description, authStrategyConfig,
                userAttributeMapperConfig, directPolicies, derivedPolicies
            );
        }
    }

    /**
     * Used internally to read and write as JSON.
     */
    public static class GsonAdapter
        implements JsonDeserializer<IdpAdapterConfig>, JsonSerializer<IdpAdapterConfig> {

        /**
         * JSON member names used for both reading and writing. Changing one means previously
         * stored configs no longer read back under that key.
         */
        private static final String NAME_KEY = "name";
        private static final String DESCRIPTION_KEY = "description";
        private static final String AUTH_STRATEGY_KEY = "authStrategy";
        private static final String USER_ATTRIBUTE_MAPPER_KEY = "userAttributeMapper";
        private static final String DIRECT_SECURITY_LEVEL_POLICIES_KEY = "directSecurityLevelPolicies";
        private static final String DERIVED_SECURITY_LEVEL_POLICIES_KEY = "derivedSecurityLevelPolicies";

        @Override
        public IdpAdapterConfig deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
        ) {
            // Fails if the root element is not a JSON object.
            var jsonObject = json.getAsJsonObject();
            // The name has no default, so this member must be present and must hold a string.
            var name = jsonObject.get(NAME_KEY).getAsString();
            // The description is optional and becomes "" when absent, which build() accepts.
            var description = jsonObject.has(DESCRIPTION_KEY) ? jsonObject.get(DESCRIPTION_KEY).getAsString() : "";

            // Delegates to the registered WebAuthStrategyConfig adapter. If the result is null,
            // build() rejects it, and the same holds for the user attribute mapper below.
            var authStrategyConfig = context.<WebAuthStrategyConfig>deserialize(
                jsonObject.get(AUTH_STRATEGY_KEY),
                WebAuthStrategyConfig.class
            );

            var userAttributeMapperConfig = context.<UserAttributeMapperConfig>deserialize(
                jsonObject.get(USER_ATTRIBUTE_MAPPER_KEY),
                UserAttributeMapperConfig.class
            );

            // A missing direct policy member is replaced by an empty object, so the collection
            // adapter gets {} instead of null and the config still gets a non-null collection.
            var policyObject = jsonObject.has(DIRECT_SECURITY_LEVEL_POLICIES_KEY) ?
                jsonObject.get(DIRECT_SECURITY_LEVEL_POLICIES_KEY) :
                new JsonObject();

            var dirSecLvlPolicyCfgs = context.<DirectSecurityLevelPolicyConfigCollection>deserialize(
                policyObject,
                DirectSecurityLevelPolicyConfigCollection.class
            );

            ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedSecLvlPolicyConfigs;
            if (jsonObject.has(DERIVED_SECURITY_LEVEL_POLICIES_KEY)) {
                var jsonElement = jsonObject.get(DERIVED_SECURITY_LEVEL_POLICIES_KEY);
                if (jsonElement.isJsonArray()) {
                    // Deserializes each array element in order and collects the results into an
                    // ImmutableSet, which keeps first-seen order. Elements that deserialize to
                    // equal configs collapse, so an array of three entries with two equal ones
                    // yields two. An element that deserializes to null makes toImmutableSet throw.
                    derivedSecLvlPolicyConfigs = StreamSupport.stream(
                            jsonElement.getAsJsonArray().spliterator(),
                            false
                        )
                        .map(policy -> context.<DerivedPolicySecurityLevelConfig>deserialize(
                            policy,
                            DerivedPolicySecurityLevelConfig.class
                        ))
                        .collect(ImmutableSet.toImmutableSet());
                } else {
                    // If the derived policies field is not an array (e.g. null), default to an empty set.
                    derivedSecLvlPolicyConfigs = ImmutableSet.of();
                }
            } else {
                // derived policies field is not present in config, default to an empty set
                derivedSecLvlPolicyConfigs = ImmutableSet.of();
            }

            // Goes through the builder so parsed input gets the same null checks and name wrapping
            // as hand-built configs.
            return IdpAdapterConfig.builder()
                .name(name)
                .description(description)
                .authStrategyConfig(authStrategyConfig)
                .userAttributeMapperConfig(userAttributeMapperConfig)
                .directPolicies(dirSecLvlPolicyCfgs)
                .derivedPolicies(derivedSecLvlPolicyConfigs)
                .build();
        }

        @Override
        public JsonElement serialize(
            IdpAdapterConfig src,
            Type typeOfSrc,
            JsonSerializationContext context
        ) {
            // Every member is written unconditionally, so the output always has all six keys.
            // Nested values go through the context to their registered adapters.
            var jsonObject = new JsonObject();
            // Writes the sanitized name. A config built from "my-idp" is therefore stored as
            // "my_idp" and reads back equal to the original.
            jsonObject.addProperty(NAME_KEY, src.getName());
            jsonObject.addProperty(DESCRIPTION_KEY, src.getDescription());
            jsonObject.add(AUTH_STRATEGY_KEY, context.serialize(
                src.getWebAuthStrategyConfig(),
                WebAuthStrategyConfig.class
            ));
            jsonObject.add(USER_ATTRIBUTE_MAPPER_KEY, context.serialize(
                src.getUserAttributeMapperConfig(),
                UserAttributeMapperConfig.class
            ));
            var directSecurityLevelPolicyConfigs = context.serialize(
                src.getDirectPolicies(),
                DirectSecurityLevelPolicyConfigCollection.class
            );
            jsonObject.add(DIRECT_SECURITY_LEVEL_POLICIES_KEY, directSecurityLevelPolicyConfigs);
            // Serializes derived policies into a JsonArray in the collection's iteration order, so
            // an empty collection gives []. The third collect argument merges partial arrays and
            // comes into play only for parallel streams.
            jsonObject.add(
                DERIVED_SECURITY_LEVEL_POLICIES_KEY,
                src.getDerivedPolicies()
                    .stream()
                    .map(config -> context.serialize(
                        config,
                        DerivedPolicySecurityLevelConfig.class
                    ))
                    .collect(
                        JsonArray::new,
                        JsonArray::add,
                        JsonArray::addAll
                    )
            );

            return jsonObject;
        }
    }

}
