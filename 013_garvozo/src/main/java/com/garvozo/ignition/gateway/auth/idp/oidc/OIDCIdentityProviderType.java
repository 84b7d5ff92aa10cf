/*
 * Registers the "oidc" identity provider type: it names its settings class and schema, builds
 * providers from saved settings, turns provider discovery metadata into a config, and upgrades
 * older settings. The constructor exposes the client secret's secret-provider name as a reference
 * property, so the config can follow a provider rename. create pulls the typed settings out of the
 * context's resource config and pairs them with an HTTP OIDC client. parseMetadata parses metadata
 * JSON, downloads the key set from its jwks URI, then merges both into a config.
 * createSettingsUpgrader builds its own Gson whose migration adapter needs the upgrade context's
 * system encryption service.
 */
package com.garvozo.ignition.gateway.auth.idp.oidc;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.idp.GsonIdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderTypeException;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderUpgradeContext;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.client.service.HttpOIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.provider.meta.OIDCProviderMetadata;
import com.garvozo.ignition.gateway.auth.oidc.util.OIDCUtil;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretProviderConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.io.Reader;
import java.net.URI;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKeySet;

public class OIDCIdentityProviderType
        extends AbstractOIDCIdentityProviderType<OIDCIdentityProviderConfig> {

    /** The identifier for this Identity Provider Type. */
    public static final String ID = "oidc";

    /** The key for looking up the localized display name. */
    private static final String NAME_KEY = "IdentityProviderTypes.OIDC.Display";

    /** The key for looking up the localized description. */
    private static final String DESCRIPTION_KEY = "IdentityProviderTypes.OIDC.Description";

    /**
     * Mapper used when a config names none: user id and user name both come from the token
     * subject.
     */
    private static final UserAttributeMapperConfig DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG;

    // @formatter:off
    static {
        // A single "direct" mapper reading the standard sub claim is shared for id and user name,
        // so by default a user's id and name are the same subject value.
        AttributeMapperConfig subjectAttributeMapperConfig =
                new AttributeMapperConfig(
                        "direct",
                        new DirectAttributeMapperConfig(StandardClaims.sub.toString()).toJsonTree()
                );

        DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG =
                UserAttributeMapperConfig.builder()
                        .setId(subjectAttributeMapperConfig)
                        .setUserName(subjectAttributeMapperConfig)
                        .build();
    }
    // @formatter:on

    private final Gson metadataGson = new GsonBuilder()
            .registerTypeAdapter(OIDCProviderMetadata.class, new OIDCProviderMetadata.GsonAdapter())
            .create();

    public OIDCIdentityProviderType() {
        super(ID, NAME_KEY, DESCRIPTION_KEY);

        // The value function yields the provider name only for a referenced secret and null
        // otherwise. onUpdate rebuilds the config with the new provider name and the old secret
        // name.
        addReferenceProperty("clientSecret", ref ->
            ref.targetType(SecretProviderConfig.RESOURCE_TYPE)
                .value(config -> {
                    SecretConfig clientSecret = config.getClientSecret();
                    if (clientSecret.isReferenced())
                        return clientSecret.getAsReferenced().getProviderName();
                    return null;
                })
                .onUpdate((config, newName) -> config.toBuilder()
                    .setClientSecret(SecretConfig.referenced(newName, config.getClientSecret().getAsReferenced().getSecretName()))
                    .build())
        );
    }

    /**
     * Tells the base type which class the stored settings deserialize into.
     */
    public Optional<Class<OIDCIdentityProviderConfig>> settingsType() {
        return Optional.of(OIDCIdentityProviderConfig.class);
    }

    @Override
    public Optional<JsonObject> settingsSchema() {
        JsonObject schema = OIDCIdentityProviderConfig.getJsonSchema();
        return Optional.of(schema);
    }

    /**
     * Delegates to the config class, so this type's Gson gets the same adapters the config itself
     * declares.
     */
    protected void customizeGson(GsonBuilder builder) {
        OIDCIdentityProviderConfig.customizeGson(builder);
    }

    @Override
    protected UserAttributeMapperConfig defaultUserAttributeMapperConfig() {
        return DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG;
    }

    /**
     * Resolves settings from the resource held by the context; nothing is built if they are
     * absent.
     */
    @Override
    public OIDCIdentityProvider create(IdentityProviderContext context) throws IdentityProviderTypeException {
        ExtensionPointConfig<IdentityProviderConfig, ?> config = context.getResource().config();
        Optional<OIDCIdentityProviderConfig> optSettings = getSettings(config);

        // Empty settings mean the config could not be read as an OIDC config, so the provider
        // cannot be built.
        if (optSettings.isEmpty())
            throw new IdentityProviderTypeException("Extension point config is missing settings");

        OIDCIdentityProviderConfig settings = optSettings.get();
        HttpOIDCClientService oidcClient = new HttpOIDCClientService(context, settings);
        return new OIDCIdentityProvider(context, oidcClient);
    }

    @Override
    public OIDCIdentityProviderConfig parseMetadata(Reader reader) throws IdentityProviderTypeException {
        // metadataGson carries the metadata adapter registered on the field above, so the JSON
        // maps onto OIDCProviderMetadata.
        OIDCProviderMetadata providerMetadata = metadataGson.fromJson(reader, OIDCProviderMetadata.class);
        URI jwksUri = providerMetadata.getJwksUri();

        JsonWebKeySet providerKeys;

        // The key fetch sits in its own try so its failure message names the jwks URI that could
        // not be read.
        try {
            providerKeys = OIDCUtil.getJsonWebKeys(jwksUri);
        }
        catch (Exception e) {
            throw new IdentityProviderTypeException("Unable to fetch provider keys from URL " + jwksUri, e);
        }

        // Import failures get a separate message, which tells a key-download problem apart from a
        // metadata-conversion problem.
        try {
            return OIDCUtil.importProviderMetadata(providerMetadata, providerKeys);
        }
        catch (Exception e) {
            throw new IdentityProviderTypeException("Unable to import provider metadata", e);
        }
    }

    @Override
    public IdentityProviderSettingsUpgrader<OIDCIdentityProviderConfig> createSettingsUpgrader(IdentityProviderUpgradeContext upgradeContext) {
        // Pretty printing and serializeNulls make the upgraded settings readable and keep null
        // fields in the output as explicit nulls.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls();

        OIDCIdentityProviderConfig.customizeGson(gsonBuilder);

        SystemEncryptionService systemEncryptionService = upgradeContext.getSystemEncryptionService();

        // The migration adapter is given the system encryption service, which it uses while
        // reading or writing the config class during upgrade.
        gsonBuilder.registerTypeAdapter(
                OIDCIdentityProviderConfig.class,
                new OIDCIdentityProviderConfig.MigrationGsonAdapter(systemEncryptionService)
        );

        Gson gson = gsonBuilder.create();

        return new GsonIdentityProviderSettingsUpgrader<>(gson, OIDCIdentityProviderConfig.class);
    }

}
