/*
 * Holds one identity provider profile: a type id plus the user attribute mapper, user grants and
 * security level rules configurations, all four required and non-null. The Builder collects values
 * without checks and build() passes them to the canonical constructor, so validation happens in
 * one place. The static getJsonSchema describes the same four properties as required, and their
 * titles and descriptions come from the message bundle registered when the class loads.
 * customizeGson registers the Gson adapters for the nested configuration types, so a profile can
 * be serialized and deserialized as a whole.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperRegistry;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleNodeConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRulesConfig;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrantsConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for an Identity Provider.
 */
public record IdentityProviderConfig(
    String type,
    UserAttributeMapperConfig userAttributeMapper,
    UserGrantsConfig userGrants,
    SecurityLevelRulesConfig securityLevelRules
) implements ExtensionPointProfileConfig {

    /**
     * These names serve as JSON schema property keys, and in capitalized form as the middle part
     * of the message bundle keys built by i18n.
     */
    static final String TYPE_PROP = "type";
    static final String USER_ATTRIBUTE_MAPPER_PROP = "userAttributeMapper";
    static final String USER_GRANTS_PROP = "userGrants";
    static final String SECURITY_LEVEL_RULES_PROP = "securityLevelRules";

    public static final String PREFERRED_RESOURCE_COLLECTION = "core";
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "identity-provider");

    static {
        // Adds this class's bundle once, at class initialization, so the title and description
        // lookups below can resolve before any schema is built.
        BundleUtil.get().addBundle(IdentityProviderConfig.class);
    }

    /**
     * Constructs a new IdentityProviderConfig.
     * @param type                   the configuration type
     * @param userAttributeMapper    the user attribute mapper configurations
     * @param userGrants             the user grants configurations
     * @param securityLevelRules     the rule-based security level configurations
     */
    public IdentityProviderConfig(
        String type,
        UserAttributeMapperConfig userAttributeMapper,
        UserGrantsConfig userGrants,
        SecurityLevelRulesConfig securityLevelRules
    ) {
        // Each component is mandatory, so a null argument throws NullPointerException with the
        // given message and no partial instance is created.
        this.type = Objects.requireNonNull(type, "type cannot be null");
        this.userAttributeMapper = Objects.requireNonNull(userAttributeMapper, "userAttributeMapper cannot be null");
        this.userGrants = Objects.requireNonNull(userGrants, "userGrantsConfig cannot be null");
        this.securityLevelRules = Objects.requireNonNull(securityLevelRules, "securityLevelRulesConfig cannot be null");
    }

    /**
     * The builder is mutable and not validated; a missing value surfaces only when build() runs
     * the record constructor.
     */
    public static class Builder {
        private String type;
        private UserAttributeMapperConfig userAttributeMapper;
        private UserGrantsConfig userGrants;
        private SecurityLevelRulesConfig securityLevelRules;

        /**
         * Private, so instances come only from builder().
         */
        private Builder() {}

        /**
         * @param type the configuration type
         * @return the builder for method chaining
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * @param userAttributeMapper the user attribute mapper configurations
         * @return the builder for method chaining
         */
        public Builder setUserAttributeMapper(UserAttributeMapperConfig userAttributeMapper) {
            this.userAttributeMapper = userAttributeMapper;
            return this;
        }

        /**
         * @param userGrants the user grants configurations
         * @return the builder for method chaining
         */
        public Builder setUserGrants(UserGrantsConfig userGrants) {
            this.userGrants = userGrants;
            return this;
        }

        /**
         * @param securityLevelRules the rule-based security level configurations
         * @return the builder for method chaining
         */
        public Builder setSecurityLevelRules(SecurityLevelRulesConfig securityLevelRules) {
            this.securityLevelRules = securityLevelRules;
            return this;
        }

        /**
         * @return the {@link IdentityProviderConfig}
         */
        public IdentityProviderConfig build() {
            // Any setter never called leaves its field null, so the constructor throws; for
            // example builder().setType("x").build() fails on userAttributeMapper before checking
            // the other two fields.
            return new IdentityProviderConfig(
                type,
                userAttributeMapper,
                userGrants,
                securityLevelRules
            );
        }
    }

    /**
     * Each call returns a fresh builder, so separate callers do not share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a bundle key from the class name, the property and the suffix; for property
     * "userGrants" and sub "Title" the key is "IdentityProviderConfig.UserGrants.Title", since
     * StringUtils.capitalize uppercases only the first character.
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(
            String.format(
                "%s.%s.%s",
                IdentityProviderConfig.class.getSimpleName(),
                StringUtils.capitalize(property),
                sub
            )
        );
    }

    /**
     * Resolves the localized schema title for one property, for example the key
     * "IdentityProviderConfig.Type.Title" for TYPE_PROP.
     */
    private static String title(String property) {
        return i18n(property, "Title");
    }

    /**
     * Resolves the localized schema description for one property under the "Description" suffix.
     */
    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Gets this profile's json schema.
     *
     * @param attributeMapperRegistry the attribute mapper registry
     * @return this profile's json schema
     */
    public static JsonObject getJsonSchema(AttributeMapperRegistry attributeMapperRegistry) {
        // Builds an object schema in which each of the four properties is followed by required().
        // The three nested properties first copy the component's own schema (the mapper schema
        // depends on the registry passed in), then set the object type and this class's title and
        // description. The explicit Consumer casts select the lambda form of property.
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(
                TYPE_PROP,
                (Consumer<SchemaUtil.Builder>) typeSchema ->
                    typeSchema.type(JsonType.STRING).title(title(TYPE_PROP)).description(description(TYPE_PROP))
            )
            .required()
            .property(
                USER_ATTRIBUTE_MAPPER_PROP,
                (Consumer<SchemaUtil.Builder>) userAttributeMapperSchema ->
                    userAttributeMapperSchema
                        .copy(UserAttributeMapperConfig.getJsonSchema(attributeMapperRegistry))
                        .type(JsonType.OBJECT)
                        .title(title(USER_ATTRIBUTE_MAPPER_PROP))
                        .description(description(USER_ATTRIBUTE_MAPPER_PROP))
            )
            .required()
            .property(
                USER_GRANTS_PROP,
                (Consumer<SchemaUtil.Builder>) userGrantsSchema ->
                    userGrantsSchema
                        .copy(UserGrantsConfig.getJsonSchema())
                        .type(JsonType.OBJECT)
                        .title(title(USER_GRANTS_PROP))
                        .description(description(USER_GRANTS_PROP))
            )
            .required()
            .property(
                SECURITY_LEVEL_RULES_PROP,
                (Consumer<SchemaUtil.Builder>) securityLevelRulesSchema ->
                    securityLevelRulesSchema
                        .copy(SecurityLevelRulesConfig.getJsonSchema())
                        .type(JsonType.OBJECT)
                        .title(title(SECURITY_LEVEL_RULES_PROP))
                        .description(description(SECURITY_LEVEL_RULES_PROP))
            )
            .required()
            .build();
    }

    /**
     * Registers Gson adapters responsible for defining de/serialization strategies.
     *
     * @param gsonBuilder the {@link GsonBuilder} to customize
     */
    public static void customizeGson(GsonBuilder gsonBuilder) {
        // The null check returns the same builder, so the adapter registrations chain from it;
        // there is one adapter for each configuration type nested inside a profile, down to
        // individual rule nodes and rules.
        Objects.requireNonNull(gsonBuilder, "gsonBuilder cannot be null")
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(AttributeMapperConfig.class, new AttributeMapperConfig.GsonAdapter())
            .registerTypeAdapter(UserAttributeMapperConfig.class, new UserAttributeMapperConfig.GsonAdapter())
            .registerTypeAdapter(UserGrantsConfig.class, new UserGrantsConfig.GsonAdapter())
            .registerTypeAdapter(SecurityLevelRulesConfig.class, new SecurityLevelRulesConfig.GsonAdapter())
            .registerTypeAdapter(SecurityLevelRuleNodeConfig.class, new SecurityLevelRuleNodeConfig.GsonAdapter())
            .registerTypeAdapter(SecurityLevelRuleConfig.class, new SecurityLevelRuleConfig.GsonAdapter());
    }
}
