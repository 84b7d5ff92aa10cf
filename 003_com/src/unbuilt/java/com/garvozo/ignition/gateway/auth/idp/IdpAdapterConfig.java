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

import javax.annotation.Nonnull;

/**
 * This class represents the configuration data for an IdP Adapter.
 * It should be used when creating or updating an IdP Adapter.
 */
public class IdpAdapterConfig {

    /**
     * Shared Gson instance with adapters for every nested config type, so nested policies and
     * strategies round-trip through their own GsonAdapters rather than reflection.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .registerTypeAdapter(WebAuthStrategyConfig.class, new WebAuthStrategyConfig.GsonAdapter())
        .registerTypeAdapter(UserAttributeMapperConfig.class, new UserAttributeMapperConfig.GsonAdapter())
        .registerTypeAdapter(DirectSecurityLevelPolicyConfigCollection.class, new DirectSecurityLevelPolicyConfigCollection.GsonAdapter())
        .registerTypeAdapter(DerivedSecurityLevelPolicyConfig.class, new DerivedSecurityLevelPolicyConfig.GsonAdapter())
        .registerTypeAdapter(DerivedPolicySecurityLevelConfig.class, new DerivedPolicySecurityLevelConfig.GsonAdapter())
        .registerTypeAdapter(IdpAdapterConfig.class, new GsonAdapter())
        .create();

    /**
     * Held as IdpAdapterName so equality and hashing ignore case and sanitize characters, while
     * getName returns the sanitized string.
     */
    private final IdpAdapterName name;
    private final String description;
    private final WebAuthStrategyConfig authStrategyConfig;
    private final UserAttributeMapperConfig userAttributeMapperConfig;
    private final DirectSecurityLevelPolicyConfigCollection directPolicies;
    private final ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies;

    /**
     * Builder constructor.
     */
    private IdpAdapterConfig(
        @Nonnull String name,
        @Nonnull String description,
        @Nonnull WebAuthStrategyConfig authStrategyConfig,
        @Nonnull UserAttributeMapperConfig userAttributeMapperConfig,
        @Nonnull DirectSecurityLevelPolicyConfigCollection directPolicies,
        @Nonnull ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies) {
        // Wrapping here means a name like "my-idp" is stored and later returned by getName as
        // "my_idp".
        this.name = IdpAdapterName.of(name);
        this.description = description;
        this.authStrategyConfig = authStrategyConfig;
        this.userAttributeMapperConfig = userAttributeMapperConfig;
        this.directPolicies = directPolicies;
        this.derivedPolicies = derivedPolicies;
    }

    /**
     * Returns the name of the IdP Adapter configuration.
     *
     * @return the name of the configuration
     */
    @Nonnull
    public String getName() {
        // Returns the sanitized form, not the raw input, so a config rebuilt from builder(config)
        // carries the sanitized name.
        return name.toString();
    }

    /**
     * Returns the description of the IdP Adapter configuration.
     *
     * @return the description of the configuration
     */
    @Nonnull
    public String getDescription() {
        return description;
    }

    /**
     * Returns the WebAuthStrategyConfig of the IdP Adapter configuration.
     *
     * @return the WebAuthStrategyConfig of the configuration
     */
    @Nonnull
    public WebAuthStrategyConfig getWebAuthStrategyConfig() {
        return authStrategyConfig;
    }

    /**
     * Returns the UserAttributeMapperConfig of the IdP Adapter configuration.
     *
     * @return the UserAttributeMapperConfig of the configuration
     */
    @Nonnull
    public UserAttributeMapperConfig getUserAttributeMapperConfig() {
        return userAttributeMapperConfig;
    }

    /**
     * Returns a collection of all direct policies of the IdP Adapter configuration.
     *
     * @return the DirectSecurityLevelPolicyConfigCollection containing all direct policies
     */
    @Nonnull
    public DirectSecurityLevelPolicyConfigCollection getDirectPolicies() {
        return directPolicies;
    }

    /**
     * Returns an immutable collection of all derived policies of the IdP Adapter configuration.
     *
     * @return the ImmutableCollection containing all derived policies
     */
    @Nonnull
    public ImmutableCollection<DerivedPolicySecurityLevelConfig> getDerivedPolicies() {
        return derivedPolicies;
    }

    /**
     * Parses a String containing an encoded representation
     * of an IdpAdapterConfig, returns the result as a
     * in Java object.
     *
     * @param str the String item containing the
     *            encoded representation of an IdpAdapterConfig
     * @return the IdpAdapterConfig
     */
    @Nonnull
    public static IdpAdapterConfig fromJson(@Nonnull String str) {
        // Parsing goes through GsonAdapter, so a missing name or unreadable JSON fails here, and
        // build() rejects a missing auth strategy or user attribute mapper.
        return GSON.fromJson(str, IdpAdapterConfig.class);
    }

    /**
     * Reads an encoded representation of an IdpAdapterConfig
     * from the given reader, returns the result as a
     * Java object.
     *
     * @param jsonReader the reader supplying the
     *                   encoded representation of an IdpAdapterConfig
     * @return the IdpAdapterConfig
     */
    @Nonnull
    public static IdpAdapterConfig fromJson(@Nonnull JsonReader jsonReader) {
        return GSON.fromJson(jsonReader, IdpAdapterConfig.class);
    }

    /**
     * Converts the given IdpAdapterConfig to a String
     * the contains the IdpAdapterConfig's encoded representation.
     *
     * @return the IdpAdapterConfig's string-encoded form
     */
    @Nonnull
    public String toJson() {
        // Always writes all six keys, including an empty array when there are no derived policies.
        return GSON.toJson(this, IdpAdapterConfig.class);
    }

    /**
     * Writes the IdpAdapterConfig's encoded representation
     * to the jsonWriter parameter.
     *
     * @param jsonWriter the writer receiving the encoded representation
     */
    public void toJson(@Nonnull JsonWriter jsonWriter) {
        GSON.toJson(this, IdpAdapterConfig.class, jsonWriter);
    }

    /**
     * Checks for equality between objects using values.
     *
     * @param o the object to compare
     * @return whether the objects have equivalent values
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class match, so a subclass instance never equals a plain IdpAdapterConfig.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IdpAdapterConfig that = (IdpAdapterConfig) o;
        // Names compare through IdpAdapterName, so configs differing only in name case or replaced
        // characters count as equal.
        return Objects.equals(name, that.name) &&
            Objects.equals(description, that.description) &&
            Objects.equals(authStrategyConfig, that.authStrategyConfig) &&
            Objects.equals(userAttributeMapperConfig, that.userAttributeMapperConfig) &&
            Objects.equals(directPolicies, that.directPolicies) &&
            Objects.equals(derivedPolicies, that.derivedPolicies);
    }

    /**
     * Generates a hash code using values.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, description, authStrategyConfig, userAttributeMapperConfig, directPolicies, derivedPolicies);
    }

    /**
     * Returns a new builder to create or update an IdpAdapterConfig object.
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a new Builder from the provided IdpAdapterConfig to be able to update existing IdP Adapter.
     */
    @Nonnull
    public static Builder builder(@Nonnull IdpAdapterConfig config) {
        // Copies every field so a caller can change one setting and rebuild; the name copied is
        // the sanitized one.
        return builder()
                .name(config.getName())
                .description(config.getDescription())
                .authStrategyConfig(config.getWebAuthStrategyConfig())
                .userAttributeMapperConfig(config.getUserAttributeMapperConfig())
                .directPolicies(config.getDirectPolicies())
                .derivedPolicies(config.getDerivedPolicies());
    }

    /**
     * Encapsulates the data used to create an IdP Adapter Entry at runtime.
     */
    public static class Builder {
        private String name;
        private String description;
        private WebAuthStrategyConfig authStrategyConfig;
        private UserAttributeMapperConfig userAttributeMapperConfig;
        private DirectSecurityLevelPolicyConfigCollection directPolicies;
        private ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies;

        private Builder(){}

        /**
         * Sets the name of the IdP Adapter configuration.
         *
         * @param name the name for the config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder name(@Nonnull String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the description of the IdP Adapter configuration.
         *
         * @param description the description for the config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder description(@Nonnull String description) {
            this.description = description;
            return this;
        }

        /**
         * Sets the authentication strategy of the IdP Adapter configuration.
         *
         * @param authStrategyConfig the WebAuthStrategyConfig for the config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder authStrategyConfig(@Nonnull WebAuthStrategyConfig authStrategyConfig) {
            this.authStrategyConfig = authStrategyConfig;
            return this;
        }


        /**
         * Sets the user attribute mapper of the IdP Adapter configuration.
         *
         * @param userAttributeMapperConfig the user attribute config for the config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder userAttributeMapperConfig(@Nonnull UserAttributeMapperConfig userAttributeMapperConfig) {
            this.userAttributeMapperConfig = userAttributeMapperConfig;
            return this;
        }

        /**
         * Sets the direct security level policy collection of the IdP Adapter configuration.
         *
         * @param directPolicies the direct security level policy collection config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder directPolicies(@Nonnull DirectSecurityLevelPolicyConfigCollection directPolicies) {
            this.directPolicies = directPolicies;
            return this;
        }

        /**
         * Sets the derived policy security level config of the IdP Adapter configuration.
         *
         * @param derivedPolicies the derived policy security level config
         * @return a reference to this builder
         */
        @Nonnull
        public Builder derivedPolicies(@Nonnull ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies) {
            this.derivedPolicies = derivedPolicies;
            return this;
        }

        /**
         * Builds an IdpAdapterConfig using the builder's current data.
         * <p>
         * This will run validation checks on the builder's data prior
         * to creating the IdpAdapterConfig to surface any errors.
         */
        @Nonnull
        public IdpAdapterConfig build() {
            // Every field is required; a missing one throws IllegalArgumentException before any
            // object is created.
            Preconditions.checkArgument(name != null, "Name cannot be null");
            Preconditions.checkArgument(description != null, "Description cannot be null");
            Preconditions.checkArgument(authStrategyConfig != null, "WebAuthStrategyConfig cannot be null");
            Preconditions.checkArgument(userAttributeMapperConfig != null, "UserAttributeMapperConfig cannot be null");
            Preconditions.checkArgument(directPolicies != null, "DirectSecurityLevelPolicyConfigCollection cannot be null");
            Preconditions.checkArgument(derivedPolicies != null, "ImmutableCollection of DerivedPolicySecurityLevelConfigs cannot be null");
            return new IdpAdapterConfig(name, description, authStrategyConfig, userAttributeMapperConfig, directPolicies, derivedPolicies);
        }
    }


    /**
     * Reads and writes the JSON form; description, direct policies and derived policies are
     * optional on input and get defaults.
     */
    public static class GsonAdapter implements JsonDeserializer <IdpAdapterConfig>,
            JsonSerializer <IdpAdapterConfig> {

        private static final String NAME_KEY = "name";
        private static final String DESCRIPTION_KEY = "description";
        private static final String AUTH_STRATEGY_KEY = "authStrategy";
        private static final String USER_ATTRIBUTE_MAPPER_KEY = "userAttributeMapper";
        private static final String DIRECT_SECURITY_LEVEL_POLICIES_KEY = "directSecurityLevelPolicies";
        private static final String DERIVED_SECURITY_LEVEL_POLICIES_KEY = "derivedSecurityLevelPolicies";

        @Override
        public IdpAdapterConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // Name is mandatory; if the key is absent, get returns null and this line throws.
            String name = jsonObject.get(NAME_KEY).getAsString();
            // A missing description becomes an empty string so build() does not reject it.
            String description = jsonObject.has(DESCRIPTION_KEY) ? jsonObject.get(DESCRIPTION_KEY).getAsString() : "";

            // If these keys are absent the deserialized value is null, and build() then throws
            // IllegalArgumentException.
            WebAuthStrategyConfig authStrategyConfig = context.deserialize(jsonObject.get(AUTH_STRATEGY_KEY), WebAuthStrategyConfig.class);
            UserAttributeMapperConfig userAttributeMapperConfig = context.deserialize(jsonObject.get(USER_ATTRIBUTE_MAPPER_KEY), UserAttributeMapperConfig.class);

            // An absent direct policy key deserializes from an empty object, giving an empty
            // collection instead of null.
            JsonElement policyObject = jsonObject.has(DIRECT_SECURITY_LEVEL_POLICIES_KEY) ? jsonObject.get(DIRECT_SECURITY_LEVEL_POLICIES_KEY) : new JsonObject();
            DirectSecurityLevelPolicyConfigCollection dirSecLvlPolicyCfgs = context.deserialize(policyObject, DirectSecurityLevelPolicyConfigCollection.class);

            ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedSecLvlPolicyConfigs;
            if (jsonObject.has(DERIVED_SECURITY_LEVEL_POLICIES_KEY)) {
                JsonElement jsonElement = jsonObject.get(DERIVED_SECURITY_LEVEL_POLICIES_KEY);
                // A derived policy value that is not an array is ignored and treated as no
                // policies rather than an error.
                if (jsonElement.isJsonArray()) {
                    derivedSecLvlPolicyConfigs =
                        StreamSupport.stream(jsonElement.getAsJsonArray().spliterator(), false)
                            .map(policy -> context.<DerivedPolicySecurityLevelConfig>deserialize(policy, DerivedPolicySecurityLevelConfig.class))
                            .collect(ImmutableSet.toImmutableSet());
                } else {
                    derivedSecLvlPolicyConfigs = ImmutableSet.of();
                }
            } else {
                derivedSecLvlPolicyConfigs = ImmutableSet.of();
            }
            return IdpAdapterConfig
                    .builder()
                    .name(name)
                    .description(description)
                    .authStrategyConfig(authStrategyConfig)
                    .userAttributeMapperConfig(userAttributeMapperConfig)
                    .directPolicies(dirSecLvlPolicyCfgs)
                    .derivedPolicies(derivedSecLvlPolicyConfigs)
                    .build();
        }

        @Override
        public JsonElement serialize(IdpAdapterConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(NAME_KEY, src.getName());
            jsonObject.addProperty(DESCRIPTION_KEY, src.getDescription());
            jsonObject.add(AUTH_STRATEGY_KEY, context.serialize(src.getWebAuthStrategyConfig(), WebAuthStrategyConfig.class));
            jsonObject.add(USER_ATTRIBUTE_MAPPER_KEY, context.serialize(src.getUserAttributeMapperConfig(), UserAttributeMapperConfig.class));
            JsonElement directSecurityLevelPolicyConfigs = context.serialize(
                    src.getDirectPolicies(),
                    DirectSecurityLevelPolicyConfigCollection.class);
            jsonObject.add(DIRECT_SECURITY_LEVEL_POLICIES_KEY, directSecurityLevelPolicyConfigs);
            // Derived policies are written as a JSON array, matching the array the deserializer
            // expects.
            jsonObject.add(DERIVED_SECURITY_LEVEL_POLICIES_KEY, src.getDerivedPolicies().stream()
                .map(policy -> context.serialize(policy, DerivedPolicySecurityLevelConfig.class))
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
            return jsonObject;
        }
    }
}
