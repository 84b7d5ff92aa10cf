/*
 * Defines the identity provider type for internal IdPs. It supplies a fixed default mapping from
 * standard OIDC claims to user attributes, and exposes the settings class plus a JSON schema built
 * from the injected authentication method registry. It validates settings by checking each
 * configured auth method against that registry. Each created provider gets a new
 * IgnitionOIDCClientService on the given context, so login and logout follow the OIDC flow of the
 * parent types. Metadata import is not supported, and settings upgrades use a Gson that combines
 * the config's own customisation with a migration adapter bound to the upgrade context.
 */
package com.garvozo.ignition.gateway.auth.idp.internal;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodConfig;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodRegistry;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.idp.GsonIdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderTypeException;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderUpgradeContext;
import com.garvozo.ignition.gateway.auth.idp.oidc.AbstractOIDCIdentityProviderType;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientService;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionClaims;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class InternalIdentityProviderType extends AbstractOIDCIdentityProviderType<InternalIdentityProviderConfig> {

    public static final String ID = "internal";
    private static final String NAME_KEY = "IdentityProviderTypes.Internal.Display";
    private static final String DESCRIPTION_KEY = "IdentityProviderTypes.Internal.Description";

    /**
     * Each user attribute is read directly from one claim: id from sub, user name from
     * preferred_username, first and last name from given_name and family_name, email from email,
     * and roles from the IgnitionClaims roles claim. It is built once and returned by
     * defaultUserAttributeMapperConfig for every instance.
     */
    public static final UserAttributeMapperConfig DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG =
        UserAttributeMapperConfig.builder()
            .setId(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.sub.toString()).toJsonTree()
                )
            )
            .setUserName(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.preferred_username.toString()).toJsonTree()
                )
            )
            .setFirstName(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.given_name.toString()).toJsonTree()
                )
            )
            .setLastName(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.family_name.toString()).toJsonTree()
                )
            )
            .setEmail(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.email.toString()).toJsonTree()
                )
            )
            .setRoles(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(IgnitionClaims.roles.toString()).toJsonTree()
                )
            )
            .build();

    /**
     * Used both to build the settings schema and to look up each auth method type during
     * validation; the constructor rejects null.
     */
    private final AuthenticationMethodRegistry authenticationMethodRegistry;

    public InternalIdentityProviderType(AuthenticationMethodRegistry authenticationMethodRegistry) {
        super(ID, NAME_KEY, DESCRIPTION_KEY);

        this.authenticationMethodRegistry =
            Objects.requireNonNull(authenticationMethodRegistry, "authenticationMethodRegistry cannot be null");
    }

    @Override
    protected UserAttributeMapperConfig defaultUserAttributeMapperConfig() {
        return DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG;
    }

    public Optional<Class<InternalIdentityProviderConfig>> settingsType() {
        return Optional.of(InternalIdentityProviderConfig.class);
    }

    @Override
    public Optional<JsonObject> settingsSchema() {
        // The schema depends on which auth method types the registry holds; a null schema becomes
        // an empty Optional rather than an error.
        JsonObject schema = InternalIdentityProviderConfig.getJsonSchema(authenticationMethodRegistry);
        return Optional.ofNullable(schema);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void validate(
        @Nullable InternalIdentityProviderConfig settings,
        ValidationErrors.Builder errors
    ) {
        // Problems are collected into errors instead of thrown. A null settings or an empty auth
        // method list stops the check after a single message, so no per-entry checks run in those
        // cases.
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        ImmutableList<AuthenticationMethodConfig> authMethods = settings.authMethods();
        if (authMethods.isEmpty()) {
            errors.addFieldMessage("authMethods", "Authentication methods cannot be empty");
            return;
        }

        // Maps each type id to every field path that used it; LinkedHashMap keeps first-seen
        // order, so duplicate messages follow list order.
        Map<String, List<String>> duplicateTypes = new LinkedHashMap<>();
        for (int i = 0; i < authMethods.size(); i++) {
            AuthenticationMethodConfig authMethod = authMethods.get(i);

            String typeId = authMethod.getType();

            // Paths point at the exact list element, e.g. the third entry gives authMethods[2] and
            // authMethods[2].type.
            String authMethodField = String.format("%s[%d]", "authMethods", i);
            String typeField = String.format("%s.%s", authMethodField, "type");

            // Recorded before the registry lookup, so unknown types still take part in the
            // duplicate check and one entry can get both an unknown-type and a duplicate message.
            duplicateTypes.computeIfAbsent(typeId, k -> new LinkedList<>()).add(typeField);

            Optional<AuthenticationMethodType> optType = authenticationMethodRegistry.get(typeId);
            if (optType.isEmpty()) {
                errors.addFieldMessage(typeField, "Auth method type '%s' does not exist".formatted(typeId));
                // Without a type there is no validator to run, so this entry's config is not
                // checked.
                continue;
            }

            AuthenticationMethodType type = optType.get();
            JsonElement config = authMethod.getConfig();

            // A separate builder lets the type's own messages be re-keyed under this entry's
            // config path before they join the shared errors.
            ValidationErrors.Builder typeErrorsBuilder = new ValidationErrors.Builder();
            type.validate(config, typeErrorsBuilder);
            ValidationErrors typeErrors = typeErrorsBuilder.build();

            if (!typeErrors.isEmpty()) {
                String configField =
                    String.format("%s.%s", authMethodField, "config");

                // General messages go under authMethods[i].config, while field messages get their
                // field name appended, e.g. a field url in entry 0 becomes
                // authMethods[0].config.url.
                typeErrors.messages().forEach(message -> errors.addFieldMessage(configField, message));
                typeErrors.fieldMessages().forEach(fieldValidationErrors -> {
                    String field =
                        String.format("%s.%s", configField, fieldValidationErrors.fieldName());
                    fieldValidationErrors.messages().forEach(message -> errors.addFieldMessage(field, message));
                });
            }
        }

        // Check for duplicate auth method types
        duplicateTypes.forEach((duplicateTypeId, fields) -> {
            // Every occurrence gets the message, e.g. two entries of type x at indexes 0 and 2 put
            // it on both authMethods[0].type and authMethods[2].type.
            if (fields.size() > 1) {
                String message = String.format("Duplicate auth method type: '%s'", duplicateTypeId);
                fields.forEach(field -> errors.addFieldMessage(field, message));
            }
        });
    }

    protected void customizeGson(GsonBuilder builder) {
        InternalIdentityProviderConfig.customizeGson(builder);
    }

    @Override
    public InternalIdentityProvider create(IdentityProviderContext context) throws IdentityProviderTypeException {
        // A new client service is built from the same context for each provider instance.
        IgnitionOIDCClientService oidcClient = new IgnitionOIDCClientService(context);
        return new InternalIdentityProvider(context, oidcClient);
    }

    @Override
    public InternalIdentityProviderConfig parseMetadata(Reader reader) {
        // Always throws, whatever the reader contains.
        throw new UnsupportedOperationException("Internal IdPs do not support metadata");
    }

    @Override
    public IdentityProviderSettingsUpgrader<InternalIdentityProviderConfig> createSettingsUpgrader(
        IdentityProviderUpgradeContext upgradeContext
    ) {
        // Nulls are serialised so upgraded settings keep every field explicitly, and the output is
        // pretty-printed.
        GsonBuilder gsonBuilder = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls();

        InternalIdentityProviderConfig.customizeGson(gsonBuilder);
        // Adds a migration adapter for the config class that carries the upgrade context, on top
        // of the config's shared Gson customisation applied just before.
        gsonBuilder.registerTypeAdapter(
            InternalIdentityProviderConfig.class,
            new InternalIdentityProviderConfig.MigrationGsonAdapter(upgradeContext)
        );

        Gson gson = gsonBuilder.create();

        return new GsonIdentityProviderSettingsUpgrader<>(gson, InternalIdentityProviderConfig.class);
    }

}
