/*
 * Builds one OIDC provider per IdP adapter name on demand and caches it until that IdP's
 * configuration changes or the manager shuts down. A lookup by name goes through a Guava loading
 * cache whose loader reads the adapter's web-auth config, rejects any type other than "ignition",
 * and assembles a provider from the parsed client-service config. The assembled provider gets a
 * lazy user-source lookup, a session store and, optionally, remembered subjects. The random
 * source, clock and ticker passed in are shared with the remembered-subjects store and every
 * provider built here. The ticker is read as nanoseconds when timing lifecycle steps.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.AuthenticationMethod;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterConfig;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManagerChangeEvent;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterName;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientServiceConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.InternalDatabaseRememberedSubjects;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.InternalDatabaseRememberedSubjectsWrapper;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjects;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;

public class OIDCProviderManager extends AbstractLifecycle {
    private final LoggerEx log;
    private final GatewayContext gatewayContext;
    private final Random random;
    private final Clock clock;
    private final LongSupplier ticker;
    /**
     * No size or time bound is set, so an entry leaves only through invalidate (an IdP change
     * event) or invalidateAll (shutdown). A rebuilt provider starts with a new, empty session
     * store, because sessions live inside the provider object.
     */
    private final LoadingCache<IdpAdapterName, OIDCProviderImpl> cache;
    private final IdpAdapterManagerListener idpAdapterManagerListener;
    private final InternalDatabaseRememberedSubjects internalDatabaseRememberedSubjects;

    /**
     * Both caches are built here but nothing is loaded yet, and the event-bus listener is created
     * but not registered until onStartup.
     */
    public OIDCProviderManager(GatewayContext gatewayContext, Random random, Clock clock, LongSupplier ticker) {
        log = LoggerEx.newBuilder().build("gateway.OIDCProviderManager");
        this.gatewayContext = gatewayContext;
        this.random = random;
        this.clock = clock;
        this.ticker = ticker;
        internalDatabaseRememberedSubjects = new InternalDatabaseRememberedSubjects(
            gatewayContext,
            random,
            clock,
            ticker
        );
        cache = CacheBuilder
            .newBuilder()
            .ticker(new LongSupplierTicker(ticker))
            .removalListener(new OIDCProviderCacheRemovalListener())
            .build(new OIDCProviderCacheLoader());
        idpAdapterManagerListener = new IdpAdapterManagerListener();
    }

    /**
     * A cache miss runs OIDCProviderCacheLoader.load. Any failure there, such as an unknown name,
     * a non-"ignition" type or a bad config, is logged through logOncePerMinute and turned into an
     * empty Optional. Guava does not cache failed loads, so the next call for the same name tries
     * the load again.
     */
    public Optional<OIDCProvider> get(@Nonnull String name) {
        IdpAdapterName key = IdpAdapterName.of(name);
        OIDCProviderImpl oidcProvider;
        try {
            oidcProvider = cache.get(key);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(
                log,
                Level.ERROR,
                Level.DEBUG,
                String.format("Unable to fetch OIDCProvider with key '%s' from cache", key),
                e
            );
            oidcProvider = null;
        }
        return Optional.ofNullable(oidcProvider);
    }

    /**
     * Prepares the remembered-subjects store. Elapsed time is ticker nanoseconds truncated to
     * milliseconds, so 2,500,000 ns logs as 2 ms.
     */
    public void setup() throws Exception {
        log.debug("Setting up");
        long t0 = ticker.getAsLong();
        internalDatabaseRememberedSubjects.setup();
        long t1 = ticker.getAsLong();
        log.infof("Set up in %d ms", TimeUnit.NANOSECONDS.toMillis(t1 - t0));
    }

    /**
     * After startup, IdP change events reach IdpAdapterManagerListener, which drops the matching
     * cached provider.
     */
    @Override
    protected void onStartup() {
        log.debug("Starting up");
        long t0 = ticker.getAsLong();
        internalDatabaseRememberedSubjects.startup();

        // noinspection UnstableApiUsage
        gatewayContext.getIdpAdapterManager().getEventBus().register(idpAdapterManagerListener);
        long t1 = ticker.getAsLong();
        log.infof("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(t1 - t0));
    }

    @Override
    protected void onShutdown() {
        log.debug("Shutting down");
        long t0 = ticker.getAsLong();
        internalDatabaseRememberedSubjects.shutdown();
        // Guava's EventBus.unregister throws IllegalArgumentException when the listener was never
        // registered, for example if shutdown runs without a prior startup. That case is logged
        // rather than allowed to abort shutdown.
        try {
            // noinspection UnstableApiUsage
            gatewayContext.getIdpAdapterManager().getEventBus().unregister(idpAdapterManagerListener);
        } catch (IllegalArgumentException e) {
            log.errorf("Unexpected problem unregistering from the IdP Adapter Manager event bus", e);
        } finally {
            // This runs in finally so that every cached provider is dropped even when
            // unregistering fails. Each dropped provider is reported to the removal listener.
            cache.invalidateAll();
        }
        long t1 = ticker.getAsLong();
        log.infof("Shut down in %d ms", TimeUnit.NANOSECONDS.toMillis(t1 - t0));
    }

    /**
     * Runs only on a cache miss for the key and builds a complete provider from the current IdP
     * configuration. Any exception thrown here reaches OIDCProviderManager.get.
     */
    private class OIDCProviderCacheLoader extends CacheLoader<IdpAdapterName, OIDCProviderImpl> {
        @Override
        public OIDCProviderImpl load(@Nonnull IdpAdapterName key) throws Exception {
            String name = key.toString();
            LoggerEx providerLog = LoggerEx.newBuilder().mdcContext("idp-name", name).build("gateway.OIDCProvider");
            IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
            // A name with no adapter config throws NoSuchElementException here, which get turns
            // into an empty Optional.
            IdpAdapterConfig idpAdapterConfig = idpAdapterManager.getConfig(name).orElseThrow();
            WebAuthStrategyConfig webAuthStrategyConfig = idpAdapterConfig.getWebAuthStrategyConfig();
            String type = webAuthStrategyConfig.getType();
            if (!"ignition".equals(type)) {
                throw new IllegalArgumentException(String.format("IdP with name '%s' has type '%s'", name, type));
            }
            JsonElement jsonElement = webAuthStrategyConfig.getConfig();
            IgnitionOIDCClientServiceConfig config = IgnitionOIDCClientServiceConfig.fromJson(jsonElement);
            int version = config.getVersion();
            // configs older than version 1 reference the user source by ID instead of by name
            boolean isUserSourceId = version < 1;
            UserSourceProfileSupplier userSourceProfileSupplier;
            // For configs older than version 1 the stored user source string must parse as a long.
            // A non-numeric value throws NumberFormatException here, so the provider fails to
            // load.
            if (isUserSourceId) {
                long userSourceId = Long.parseLong(config.getUserSource());
                // The profile is looked up again on every call rather than once at load time. A
                // failed or missing lookup yields an empty Optional instead of an exception, so
                // later user-source changes are seen without rebuilding the provider.
                userSourceProfileSupplier = () -> {
                    try {
                        UserSourceManager userSourceManager = gatewayContext.getUserSourceManager();
                        UserSourceProfile userSourceProfile = userSourceManager.getProfile(userSourceId);
                        return Optional.ofNullable(userSourceProfile);
                    } catch (Exception e) {
                        LogUtil.logOncePerMinute(
                            providerLog,
                            Level.ERROR,
                            Level.DEBUG,
                            String.format("Unable to get user source profile with ID '%s'", userSourceId),
                            e
                        );
                        return Optional.empty();
                    }
                };
            } else {
                String userSourceName = config.getUserSource();
                userSourceProfileSupplier = () -> {
                    try {
                        UserSourceManager userSourceManager = gatewayContext.getUserSourceManager();
                        UserSourceProfile userSourceProfile = userSourceManager.getProfile(userSourceName);
                        return Optional.ofNullable(userSourceProfile);
                    } catch (Exception e) {
                        LogUtil.logOncePerMinute(
                            providerLog,
                            Level.ERROR,
                            Level.DEBUG,
                            String.format("Unable to get user source profile with name '%s'", userSourceName),
                            e
                        );
                        return Optional.empty();
                    }
                };
            }
            // Both values are passed on to OIDCProviderSessionsImpl, which reads them as minutes
            // and ignores any value of zero or below.
            long sessionInactivityTimeout = config.getSessionInactivityTimeout();
            long sessionExp = config.getSessionExp();
            OIDCProviderSessionsImpl oidcProviderSessions = new OIDCProviderSessionsImpl(
                providerLog,
                random,
                ticker,
                sessionInactivityTimeout,
                sessionExp
            );
            RememberedSubjects rememberedSubjects;
            long rememberMeExp = config.getRememberMeExp();
            // Remember-me is configured in hours; for example, 24 gives Duration.ofHours(24). A
            // value of zero or below leaves rememberedSubjects null, which disables it for this
            // provider.
            if (rememberMeExp > 0) {
                rememberedSubjects = new InternalDatabaseRememberedSubjectsWrapper(
                    name,
                    clock,
                    Duration.ofHours(rememberMeExp),
                    internalDatabaseRememberedSubjects
                );
            } else {
                rememberedSubjects = null;
            }
            // When the config gives no auth methods, an empty set is used. When it gives no
            // default method, the username-and-password method's ID is used.
            return new OIDCProviderImpl(
                name,
                userSourceProfileSupplier,
                config.getAuthMethods().orElseGet(ImmutableSet::of),
                config.getDefaultAuthMethod().orElseGet(AuthenticationMethod.USERNAME_AND_PASSWORD::getId),
                config.isBadgeSecret(),
                oidcProviderSessions,
                rememberedSubjects,
                random,
                ticker
            );
        }
    }

    private class OIDCProviderCacheRemovalListener implements RemovalListener<IdpAdapterName, OIDCProviderImpl> {
        @Override
        public void onRemoval(RemovalNotification<IdpAdapterName, OIDCProviderImpl> notification) {
            IdpAdapterName key = notification.getKey();
            RemovalCause cause = notification.getCause();
            log.debugf("OIDCProvider with key '%s' was removed from cache. Cause: %s", key, cause);
        }
    }

    /**
     * Guava's EventBus calls onIdpChange for each posted IdpAdapterManagerChangeEvent once this
     * listener is registered. Invalidating the key makes the next get rebuild that provider from
     * fresh config.
     */
    private class IdpAdapterManagerListener {
        @SuppressWarnings("unused")
        @Subscribe
        public void onIdpChange(IdpAdapterManagerChangeEvent event) {
            String name = event.getName();
            IdpAdapterName key = IdpAdapterName.of(name);
            cache.invalidate(key);
        }
    }
}
