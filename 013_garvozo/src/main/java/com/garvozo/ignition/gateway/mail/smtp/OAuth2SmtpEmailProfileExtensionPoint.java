/*
 * Defines the "smtp.oauth2" email profile type, which sends SMTP mail authenticated with OAuth2
 * access tokens. The constructor registers the profile's reference to a named OAuth2 client, so
 * renaming that client rewrites the stored config. createNewProfile wraps the factory context
 * together with the profile config in FactoryContext, then builds an OAuth2TokenLifecycle and
 * hands it to the new profile. The lifecycle is either interactive (authorization code plus
 * refresh token) or non-interactive (client credentials), as the config selects. Its exchanges are
 * kept in "exchanges.json" in the data directory, read and written by a Gson built with OAuth2
 * adapters and given a DESede key supplier.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2AccessTokenExchange;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2AccessTokenRequest;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2AccessTokenResponse;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2Client;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientManager;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSettings;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2TokenLifecycle;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.mail.EmailProfileType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.nio.file.Path;
import java.time.InstantSource;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongSupplier;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.jspecify.annotations.Nullable;

public class OAuth2SmtpEmailProfileExtensionPoint extends
    AbstractEmailProfileExtensionPoint<OAuth2SmtpEmailProfileSettingsConfig> {

    /**
     * Type identifier handed to the superclass; the web UI component name below is kept
     * separately.
     */
    public static final String ID = "smtp.oauth2";
    public static final String COMPONENT_NAME = "OAuth2Smtp";

    private static final String NAME_KEY = "EmailProfileTypes.Smtp.OAuth2.Display";
    private static final String DESCRIPTION_KEY = "EmailProfileTypes.Smtp.OAuth2.Description";

    static {
        // Runs once when the class loads, so the settings class's bundle is registered with
        // BundleUtil before any instance asks for its name or description keys.
        BundleUtil.get().addBundle(OAuth2SmtpEmailProfileSettingsConfig.class);
    }

    public OAuth2SmtpEmailProfileExtensionPoint() {
        super(
            ID,
            NAME_KEY,
            DESCRIPTION_KEY,
            OAuth2SmtpEmailProfileSettingsConfig.class
        );

        // Tracks the client name at "oAuth2.oAuth2Client" as a case-sensitive reference to an
        // OAuth2 client resource. When the target is renamed, onUpdate builds a new config that
        // copies the settings, username, interactive flag, scope and both advanced sections
        // unchanged and swaps in only the new client name.
        addReferenceProperty(
            "oAuth2.oAuth2Client",
            ref -> ref
                .targetType(OAuth2ClientSettings.RESOURCE_TYPE)
                .value(config -> config.getOAuth2().getOAuth2Client())
                .caseSensitive(true)
                .onUpdate((config, newName) -> new OAuth2SmtpEmailProfileSettingsConfig(
                    config.getSettings(),
                    new OAuth2SmtpEmailProfileSettingsConfig.OAuth2(
                        config.getOAuth2().getUsername(),
                        newName,
                        config.getOAuth2().isInteractive(),
                        config.getOAuth2().getScope()
                    ),
                    config.getAdvanced(),
                    config.getAdvancedOAuth2()
                ))
        );
    }

    @Override
    public OAuth2SmtpEmailProfile createNewProfile(
        EmailProfileType.FactoryContext context,
        OAuth2SmtpEmailProfileSettingsConfig config
    ) throws Exception {
        // The token lifecycle is built before the profile and receives only a client supplier, so
        // a missing OAuth2 client does not fail here; it fails later, when the supplier is first
        // called.
        return new OAuth2SmtpEmailProfile(
            context,
            config,
            createTokenLifecycle(new FactoryContext(context, config))
        );
    }

    @Override
    protected void validate(
        @Nullable OAuth2SmtpEmailProfileSettingsConfig config,
        ValidationErrors.Builder errors
    ) {
        // A null config records a single message and returns, so none of the field checks below
        // run.
        if (config == null) {
            errors.addMessage("Config cannot be null");
            return;
        }

        // Errors are collected in the builder rather than thrown, so one call can report the
        // hostname, port, username and client-name problems together.
        errors.requireNotNull("settings", config.getSettings());
        errors.requireNotNull("oAuth2", config.getOAuth2());

        errors.requireNotBlank("settings.hostname", config.getSettings().getHostname());
        ValidationUtils.checkValidPort(errors, "settings.port", config.getSettings().getPort());

        errors.requireNotBlank("oAuth2.username", config.getOAuth2().getUsername());
        errors.requireNotBlank("oAuth2.oAuth2Client", config.getOAuth2().getOAuth2Client());
    }

    /**
     * Null fields are written out explicitly instead of being dropped from the serialized profile
     * config.
     */
    protected void customizeGson(GsonBuilder builder) {
        builder.serializeNulls();
    }

    public Optional<OAuth2SmtpEmailProfileSettingsConfig> defaultSettings() {
        return Optional.of(OAuth2SmtpEmailProfileSettingsConfig.DEFAULT_SETTINGS);
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The same React component is returned whatever component type is asked for.
        return Optional.of(new ReactComponentInfo(COMPONENT_NAME, null));
    }

    public List<MenuAction> getMenuActions() {
        // Adds one menu action, labelled "Manage Token", that opens the ManageToken React
        // component.
        return List.of(new MenuAction("Manage Token", "", new ReactComponentInfo("ManageToken", null)));
    }

    private static final String EXCHANGES_FILE_NAME = "exchanges.json";

    /**
     * Adapters are registered for both the base types and each Success and Error subtype, so
     * values are handled whether they are declared by the base type or the concrete type. Only the
     * exchange subtype adapters are given the clock and ticker.
     */
    private static Gson createGson(FactoryContext context) {
        var clock = context.getClock();
        var ticker = context.getTicker();
        return new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(
                OAuth2AccessTokenRequest.class,
                new OAuth2AccessTokenRequest.GsonAdapter()
            )
            .registerTypeAdapter(
                OAuth2AccessTokenResponse.class,
                new OAuth2AccessTokenResponse.GsonAdapter()
            )
            .registerTypeAdapter(
                OAuth2AccessTokenResponse.Success.class,
                new OAuth2AccessTokenResponse.Success.GsonAdapter()
            )
            .registerTypeAdapter(
                OAuth2AccessTokenResponse.Error.class,
                new OAuth2AccessTokenResponse.Error.GsonAdapter()
            )
            .registerTypeAdapter(
                OAuth2AccessTokenExchange.class,
                new OAuth2AccessTokenExchange.GsonAdapter()
            )
            .registerTypeAdapter(
                OAuth2AccessTokenExchange.Success.class,
                new OAuth2AccessTokenExchange.Success.GsonAdapter(clock, ticker)
            )
            .registerTypeAdapter(
                OAuth2AccessTokenExchange.Error.class,
                new OAuth2AccessTokenExchange.Error.GsonAdapter(clock, ticker)
            )
            .registerTypeAdapter(
                OAuth2TokenLifecycle.Exchanges.class,
                new OAuth2TokenLifecycle.Exchanges.GsonAdapter()
            )
            .create();
    }

    /**
     * Derives a DESede secret key from the gateway's custom key, or its default one, through the
     * JCA SecretKeyFactory. It is passed to the store as a method reference, so the key is
     * produced only when the store calls for it, and any exception reaches the store.
     */
    private static SecretKey getSecretKey() throws Exception {
        var encodingKey = GatewaySec.customKeyOrDefault();
        var keySpec = new DESedeKeySpec(encodingKey);
        var factory = SecretKeyFactory.getInstance("DESede");
        return factory.generateSecret(keySpec);
    }

    private static OAuth2ExchangesStore createExchangesStore(FactoryContext context) {
        // The exchanges file sits directly in the context's data directory, under the fixed name
        // "exchanges.json".
        var pathToExchangesFile = context
            .getPathToDataDir()
            .resolve(EXCHANGES_FILE_NAME);
        // The file path is attached as a logging key-value pair, so every message from the store's
        // sub-logger identifies which file it concerns.
        var subLogger = context.getLog("pathToExchangesFile", pathToExchangesFile)
            .createSubLogger("ExchangesStore");
        var gson = createGson(context);
        return new OAuth2ExchangesStore(subLogger, gson, pathToExchangesFile, OAuth2SmtpEmailProfileExtensionPoint::getSecretKey);
    }

    private static OAuth2TokenLifecycle createTokenLifecycle(final FactoryContext context) {
        var exchangesStore = createExchangesStore(context);
        // The interactive flag chooses between the two lifecycle variants. Interactive takes extra
        // parameters for authorization-code and refresh-token requests, while non-interactive
        // takes extra parameters only for client-credentials requests. Both share the same client
        // supplier and exchanges store.
        final boolean interactive = context.config.isInteractive();
        OAuth2TokenLifecycle.Builder<?, ?> tokenLifecycleBuilder;
        if (interactive) {
            final var additionalAuthorizationCodeAccessTokenRequestParameters =
                context.config.getAdditionalAuthorizationCodeAccessTokenRequestParameters()
                    // Absent parameters are passed on as null.
                    .orElse(null);
            final var additionalRefreshTokenAccessTokenRequestParameters =
                context.config.getAdditionalRefreshTokenAccessTokenRequestParameters()
                    // Absent parameters are passed on as null.
                    .orElse(null);
            tokenLifecycleBuilder = OAuth2TokenLifecycle.Interactive
                .builder()
                .setClientSupplier(context::getClient)
                .setExchangesStore(exchangesStore)
                .setAdditionalAuthorizationCodeAccessTokenRequestParameters(
                    additionalAuthorizationCodeAccessTokenRequestParameters
                )
                .setAdditionalRefreshTokenAccessTokenRequestParameters(
                    additionalRefreshTokenAccessTokenRequestParameters
                );
        }
        else {
            final var additionalClientCredentialsAccessTokenRequestParameters =
                context.config.getAdditionalClientCredentialsAccessTokenRequestParameters()
                    // Absent parameters are passed on as null.
                    .orElse(null);
            tokenLifecycleBuilder = OAuth2TokenLifecycle.NonInteractive
                .builder()
                .setClientSupplier(context::getClient)
                .setExchangesStore(exchangesStore)
                .setAdditionalClientCredentialsAccessTokenRequestParameters(
                    additionalClientCredentialsAccessTokenRequestParameters
                );
        }
        // The sub-logger carries the interactive flag, so log lines show which lifecycle variant
        // produced them.
        var subLogger = context.getLog("interactive", interactive)
            .createSubLogger("TokenLifecycle");
        // An absent scope is passed on as null, the same way the absent extra parameters are.
        var scope = context.config.getScope().orElse(null);
        final var defaultAccessTokenExpirationSeconds = context.config.getDefaultAccessTokenExpirationSeconds();
        final var refreshBeforeExpirationSeconds = context.config.getRefreshBeforeExpirationSeconds();
        // The settings shared by both variants are applied after the branch through the common
        // Builder type, so they are set exactly once whichever variant was chosen.
        return tokenLifecycleBuilder
            .setLog(subLogger)
            .setTicker(context.getTicker())
            .setExecutorService(context.getExecutorService())
            .setScheduledExecutorService(context.getScheduledExecutorService())
            .setScope(scope)
            /*
                Pass in null for 'defaultAccessTokenExpirationSeconds' and
                'refreshBeforeExpirationSeconds' if they're not positive values
             */
            .setDefaultAccessTokenExpirationSeconds(defaultAccessTokenExpirationSeconds > 0
                ? defaultAccessTokenExpirationSeconds
                : null)
            .setRefreshBeforeExpirationSeconds(refreshBeforeExpirationSeconds > 0
                ? refreshBeforeExpirationSeconds
                : null)
            .build();
    }

    /**
     * Forwards every EmailProfileType.FactoryContext method unchanged to the wrapped context, and
     * adds the profile config so that getClient and createTokenLifecycle can read the client name
     * and token settings.
     */
    private static class FactoryContext implements EmailProfileType.FactoryContext {
        private final EmailProfileType.FactoryContext context;
        private final OAuth2SmtpEmailProfileSettingsConfig config;

        private FactoryContext(
            EmailProfileType.FactoryContext context,
            OAuth2SmtpEmailProfileSettingsConfig config
        ) {
            this.context = context;
            this.config = config;
        }

        @Override
        public GatewayContext getGatewayContext() {
            return context.getGatewayContext();
        }

        @Override
        public LoggerEx getLog(Object... mdcKeyValues) {
            return context.getLog(mdcKeyValues);
        }

        @Override
        public InstantSource getClock() {
            return context.getClock();
        }

        @Override
        public LongSupplier getTicker() {
            return context.getTicker();
        }

        @Override
        public ExecutorService getExecutorService() {
            return context.getExecutorService();
        }

        @Override
        public ScheduledExecutorService getScheduledExecutorService() {
            return context.getScheduledExecutorService();
        }

        @Override
        public DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> getDecodedResource() {
            return context.getDecodedResource();
        }

        @Override
        public Path getPathToDataDir() {
            return context.getPathToDataDir();
        }

        @SuppressWarnings("UnstableApiUsage")
        private OAuth2Client getClient() {
            var clientName = config.getOAuth2().getOAuth2Client();
            return IgnitionGateway.get().getOAuth2ClientManager()
                .getClient(clientName)
                .map(OAuth2ClientManager.ManagedOAuth2Client::getClient)
                .orElseThrow(() -> new NoSuchElementException(
                    String.format("OAuth2Client named '%s' does not exist", clientName)
                ));
        }
    }
}
