/*
 * Keeps a case-insensitive, name-keyed map of OIDC providers and serves lookups from it by name.
 * The providers are built from gateway identity-provider resources whose config type is
 * "internal". The lifecycle runs once: startup moves NEW to RUNNING and starts the
 * remembered-subject manager and the resource handler, and shutdown moves RUNNING to STOPPED,
 * stops both and clears the map. A read-write lock guards the map and the state: get takes the
 * read lock, while startup, shutdown and every resource callback take the write lock and require
 * RUNNING. Each provider gets its own session manager, whose cookie name and path come from the
 * provider name, and is wrapped for remember-me when that is configured.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethod;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodConfig;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodContext;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodException;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodFactory;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodRegistry;
import com.garvozo.ignition.gateway.auth.authn.methods.ManagedAuthenticationMethod;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.internal.InternalIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.InternalRememberedSubjectCollection;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.InternalRememberedSubjectManager;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubject;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCacheConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCookieConfig;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.InstantSource;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.jose4j.lang.JoseException;

public class OIDCProviderManager {

    /**
     * Memoized, so the SameSite system properties are read once, on the first provider creation,
     * and that result is reused for every later provider; changing the properties afterwards has
     * no effect until restart.
     */
    private final Supplier<Optional<String>> sameSite = Suppliers.memoize(this::doGetSameSite);

    private final LoggerEx log = LoggerEx.newBuilder()
            .build("gateway.OIDCProviderManager");
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Keys compare case-insensitively, so "Main" and "main" are the same provider; this matches
     * the handler's isCaseSensitive returning false. TreeMap is not thread-safe, so every read and
     * write goes through readWriteLock.
     */
    private final Map<String, OIDCProvider> providers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final GatewayContext gatewayContext;
    private final RandomGenerator random;
    private final InstantSource clock;
    private final LongSupplier ticker;
    private final AuthenticationMethodFactory authenticationMethodFactory;
    private final InternalRememberedSubjectManager internalRememberedSubjectManager;
    private final InternalIdentityProviderHandler internalIdentityProviderHandler;

    /**
     * Guarded by readWriteLock and only ever moves forward, NEW to RUNNING to STOPPED.
     */
    private State state = State.NEW;

    /**
     * Builds the remembered-subject manager and the resource handler but starts neither; startup
     * must be called before get or any resource callback will succeed.
     */
    public OIDCProviderManager(
            GatewayContext gatewayContext,
            RandomGenerator random,
            InstantSource clock,
            LongSupplier ticker,
            ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> resourceTypeMeta,
            AuthenticationMethodRegistry authenticationMethodRegistry
    ) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.random = Objects.requireNonNull(random, "random cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        this.authenticationMethodFactory = new AuthenticationMethodFactory(authenticationMethodRegistry);

        internalRememberedSubjectManager = createInternalRememberedSubjectManager(this.gatewayContext, this.clock, this.ticker);
        internalIdentityProviderHandler = new InternalIdentityProviderHandler(
                this.gatewayContext,
                Objects.requireNonNull(resourceTypeMeta, "resourceTypeMeta cannot be null")
        );
    }

    /**
     * Matches the property value without regard to case and returns it with canonical
     * capitalization, so "lax" becomes "Lax". If SameSite is enabled but the value property is
     * unset, the value is null, the warning reads "Unknown SameSite value 'null'" and the result
     * is empty.
     */
    private Optional<String> doGetSameSite() {
        if (SystemProps.IDP_SAME_SITE_ENABLED.getValue()) {
            final String sameSiteValueProp = SystemProps.IDP_SAME_SITE_VALUE.getValueOrNull();
            final String sameSite;
            if ("Strict".equalsIgnoreCase(sameSiteValueProp)) {
                sameSite = "Strict";
            } else if ("Lax".equalsIgnoreCase(sameSiteValueProp)) {
                sameSite = "Lax";
            } else if ("None".equalsIgnoreCase(sameSiteValueProp)) {
                sameSite = "None";
            } else {
                // Unknown values are treated as if SameSite is disabled
                log.warn(String.format("Unknown SameSite value '%s'", sameSiteValueProp));
                sameSite = null;
            }
            return Optional.ofNullable(sameSite);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Builds the persistence side for remembered subjects: a pretty-printing Gson with adapters
     * for the remembered-subject types, the platform transient directory as storage root, a cached
     * worker pool and a single-thread scheduler.
     */
    private static InternalRememberedSubjectManager createInternalRememberedSubjectManager(GatewayContext gatewayContext, InstantSource clock, LongSupplier ticker) {
        final LoggerEx log = LoggerEx.newBuilder().build("gateway.InternalRememberedSubjectManager");
        // ImmutableBytes are written as URL-safe Base64 without padding; Java's URL decoder
        // accepts unpadded input, so values round-trip.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ImmutableBytes.class, new ImmutableBytes.GsonAdapter(
                        str -> ImmutableBytes.fromBase64String(Base64.getUrlDecoder(), str),
                        immutableBytes -> immutableBytes.getAsBase64String(Base64.getUrlEncoder().withoutPadding())
                ))
                .registerTypeAdapter(Subject.class, new Subject.GsonAdapter())
                .registerTypeAdapter(RememberedSubject.class, new RememberedSubject.GsonAdapter())
                .registerTypeAdapter(InternalRememberedSubjectCollection.class, new InternalRememberedSubjectCollection.GsonAdapter())
                .setPrettyPrinting()
                .create();
        final Path pathToRememberedSubjectsParentDir = gatewayContext.getSystemManager().getPlatformTransientDir();

        final ExecutorService worker = Executors.newCachedThreadPool(TPC.newThreadFactory(
                "internal-remembered-subjects-worker",
                "Platform"
        ));
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory(
                "internal-remembered-subjects-scheduler",
                "Platform"
        ));

        return new InternalRememberedSubjectManager(
                log,
                clock,
                ticker,
                gson,
                pathToRememberedSubjectsParentDir,
                worker,
                scheduler
        );
    }

    /**
     * The lookup ignores case, and the result is empty for an unknown name. It is also empty for a
     * resource whose provider failed to build, since failed builds are never stored.
     */
    public Optional<OIDCProvider> get(String name) {
        final OIDCProvider provider;
        readWriteLock.readLock().lock();
        try {
            // Throws an ISE if we're not running
            checkRunning();

            provider = providers.get(name);
        } finally {
            readWriteLock.readLock().unlock();
        }
        // The Optional is built after the lock is released; the provider reference was already
        // captured under the lock.
        return Optional.ofNullable(provider);
    }

    /**
     * One-way lifecycle; there is no transition back to NEW, so a stopped manager cannot be
     * restarted.
     */
    private enum State {
        NEW,
        RUNNING,
        STOPPED
    }

    /**
     * Throws IllegalStateException naming both states, for example "expected state 'RUNNING' but
     * got 'STOPPED'".
     */
    private void checkState(State expected) {
        if (this.state != expected) {
            throw new IllegalStateException("expected state '%s' but got '%s'".formatted(expected, state));
        }
    }

    private void checkRunning() {
        checkState(State.RUNNING);
    }

    /**
     * Elapsed time is computed from ticker readings in nanoseconds; a start of 1_000_000 and an
     * end of 3_500_000 pass 2_500_000 to the formatter.
     */
    private static String formatDurationSinceNano(LongSupplier ticker, long start) {
        final long end = ticker.getAsLong();
        return FormatUtil.formatNanoDuration(end - start);
    }

    /**
     * A second call throws IllegalStateException because the state is no longer NEW.
     */
    public void startup() {
        log.debug("Starting up...");
        final long start = ticker.getAsLong();

        // start up and set state to RUNNING
        readWriteLock.writeLock().lock();
        try {
            checkState(State.NEW);
            // State is set before the sub-components start, so any resource callback they deliver
            // already passes checkRunning; the write lock is reentrant, so a callback on this same
            // thread can take it again. If either startup throws, the exception propagates once
            // the lock is released, and the state stays RUNNING.
            state = State.RUNNING;

            internalRememberedSubjectManager.startup();
            internalIdentityProviderHandler.startup();
        } finally {
            readWriteLock.writeLock().unlock();
        }
        log.infof("Started up complete in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Allowed only from RUNNING; calling it before startup or a second time throws
     * IllegalStateException.
     */
    public void shutdown() {
        log.debug("Shutting down...");
        final long start = ticker.getAsLong();

        readWriteLock.writeLock().lock();
        try {
            checkRunning();
            state = State.STOPPED;

            internalRememberedSubjectManager.shutdown();
            internalIdentityProviderHandler.shutdown();
            // The map is cleared after the handler stops, so no callback can repopulate it; later
            // get calls throw anyway because the state is STOPPED.
            providers.clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }
        log.infof("Shut down complete in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Receives gateway identity-provider resources and keeps the providers map in step with them,
     * building providers for added and updated resources and dropping them for removed ones.
     */
    private class InternalIdentityProviderHandler extends NamedResourceHandler<ExtensionPointConfig<IdentityProviderConfig, ?>> {

        private InternalIdentityProviderHandler(GatewayContext gatewayContext, ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> meta) {
            super(gatewayContext, meta);
        }

        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource) {
            // Only resources that pass the base filter and whose config type is exactly "internal"
            // reach the callbacks below.
            return super.filter(resource) && "internal".equals(resource.config().type());
        }

        /**
         * Gives the authentication-method factory the single config it needs; a null config is
         * rejected at construction.
         */
        private record AuthenticationMethodContextImpl(AuthenticationMethodConfig config) implements AuthenticationMethodContext {
            private AuthenticationMethodContextImpl {
                config = Objects.requireNonNull(config, "config cannot be null");
            }
        }

        /**
         * Pairs a created authentication method with the config it was built from; createChallenge
         * and referenceIdentifiers delegate to the wrapped method.
         */
        private record ManagedAuthenticationMethodImpl(AuthenticationMethod authenticationMethod, AuthenticationMethodConfig config) implements ManagedAuthenticationMethod {
            private ManagedAuthenticationMethodImpl {
                authenticationMethod = Objects.requireNonNull(authenticationMethod, "authenticationMethod cannot be null");
                config = Objects.requireNonNull(config, "config cannot be null");
            }

            @Override
            public AuthChallenge createChallenge(JsonElement jsonElement) throws AuthenticationMethodException {
                return authenticationMethod().createChallenge(jsonElement);
            }

            @Override
            public ImmutableList<String> referenceIdentifiers() {
                return authenticationMethod().referenceIdentifiers();
            }
        }

        /**
         * Turns each config into a managed method keyed by its type. An empty list, a null entry
         * such as "Auth method 1 of 3 is null", or a factory failure each abort the whole
         * provider.
         */
        private ImmutableMap<String, ManagedAuthenticationMethod> createAuthenticationMethods(ImmutableList<AuthenticationMethodConfig> configs) {
            if (configs.isEmpty()) {
                throw new IllegalArgumentException("Auth methods cannot be empty");
            }
            final int count = configs.size();
            final ImmutableMap.Builder<String, ManagedAuthenticationMethod> authMethods = ImmutableMap.builder();
            for (int i = 0; i < count; i++) {
                final AuthenticationMethodConfig config = configs.get(i);
                if (config == null) {
                    throw new NullPointerException("Auth method %d of %d is null".formatted(i, count));
                }
                final String type = config.getType();
                final AuthenticationMethodContext context = new AuthenticationMethodContextImpl(config);
                final AuthenticationMethod authMethod;
                try {
                    authMethod = authenticationMethodFactory.create(context);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unable to create auth method %d of %d".formatted(i, count), e);
                }
                // Two configs with the same type make ImmutableMap.Builder.build throw
                // IllegalArgumentException, which fails the provider the same way.
                authMethods.put(type, new ManagedAuthenticationMethodImpl(authMethod, config));
            }
            return authMethods.build();
        }

        /**
         * Builds one provider from a resource. The settings must be an
         * InternalIdentityProviderConfig, or orElseThrow throws NoSuchElementException. Any
         * exception here is caught by createProvider.
         */
        private OIDCProvider doCreateProvider(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource) throws JoseException {
            final String name = resource.name();
            // The provider's log carries the provider name as "idp-name" in its MDC, so its
            // entries can be told apart.
            final LoggerEx providerLog = LoggerEx.newBuilder()
                    .mdcContext("idp-name", name)
                    .build("gateway.OIDCProvider");
            final InternalIdentityProviderConfig settings = resource.config().settings()
                    .filter(InternalIdentityProviderConfig.class::isInstance)
                    .map(InternalIdentityProviderConfig.class::cast)
                    .orElseThrow();
            final String userSource = settings.userSource();
            final ImmutableMap<String, ManagedAuthenticationMethod> authMethods = createAuthenticationMethods(settings.authMethods());
            final long sessionInactivityTimeout = settings.sessionInactivityTimeout();
            final long sessionExp = settings.sessionExp();

            final SessionManagerContext context = SessionManagerContext.builder()
                    .setGatewayContext(gatewayContext)
                    .setLog(providerLog)
                    .setRandom(random)
                    .setClock(clock)
                    .setTicker(ticker)
                    .build();

            final SessionManagerCacheConfig cacheConfig = new SessionManagerCacheConfig(sessionInactivityTimeout, sessionExp);
            // Adds a SameSite cookie attribute only when a valid value was resolved; otherwise the
            // cookie gets no extra attributes.
            final Map<String, String> cookieAttributes = OIDCProviderManager.this.sameSite.get().map(sameSite -> Collections.singletonMap("SameSite", sameSite)).orElseGet(Collections::emptyMap);
            // The name is form-encoded for the cookie name and path-segment escaped for the path,
            // so a provider named "my idp" gets cookie "idp-sid-my+idp" with path "/my%20idp".
            final SessionManagerCookieConfig cookieConfig = new SessionManagerCookieConfig(
                    "idp-sid-" + URLEncoder.encode(name, StandardCharsets.UTF_8),
                    "/" + UrlEscapers.urlPathSegmentEscaper().escape(name),
                    cookieAttributes
            );
            final SessionManagerConfig config = new SessionManagerConfig(cacheConfig, cookieConfig);

            final OIDCProviderSessionManagerImpl providerSessionManager = new OIDCProviderSessionManagerImpl(context, config);
            final OIDCProvider provider = new OIDCProviderImpl(
                    gatewayContext,
                    providerLog,
                    name,
                    userSource,
                    authMethods,
                    providerSessionManager,
                    random,
                    ticker
            );

            // Remember-me duration in hours; zero or a negative value disables it, and 24 gives
            // Duration.ofHours(24). The wrapper shares the session context and the manager-wide
            // remembered-subject manager.
            final long rememberMeExp = settings.rememberMeExp();
            if (rememberMeExp > 0) {
                final RememberedSubjectSessionManager rememberedSubjectSessionManager = new RememberedSubjectSessionManager(
                        context,
                        internalRememberedSubjectManager,
                        name,
                        Duration.ofHours(rememberMeExp)
                );
                return new RememberedSubjectOIDCProvider(provider, rememberedSubjectSessionManager);
            }
            return provider;
        }

        /**
         * Any exception from building is logged with the resource name and turned into empty, so
         * one bad resource does not stop the others from loading.
         */
        private Optional<OIDCProvider> createProvider(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource) {
            final OIDCProvider provider;
            try {
                provider = doCreateProvider(resource);
            } catch (Exception e) {
                OIDCProviderManager.this.log.errorf("Unable to create OIDCProvider for '%s'", resource.name(), e);
                return Optional.empty();
            }
            return Optional.of(provider);
        }

        @Override
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>>> decodedResources) {
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                for (final DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource : decodedResources) {
                    createProvider(resource).ifPresent(provider -> providers.put(provider.getName(), provider));
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> newResource) {
            final String name = newResource.name();

            // Add should log a warning if one already exists so use atomic compute
            readWriteLock.writeLock().lock();
            try {
                checkRunning();
                // Map.compute removes the key when the function returns null, so if the new
                // provider fails to build, any colliding existing provider is dropped rather than
                // kept.
                providers.compute(name, (key, oldProvider) -> {
                    if (oldProvider != null) {
                        OIDCProviderManager.this.log.warnf("Added OIDC Provider '%s' collides with existing OIDC Provider", key);
                    }
                    return createProvider(newResource).orElse(null);
                });
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> modifiedResource) {
            // Update should log a warning if one doesn't exist so use atomic compute
            readWriteLock.writeLock().lock();
            try {
                checkRunning();
                // The provider is rebuilt from the new resource even when none existed. A failed
                // rebuild returns null and so removes the old provider instead of keeping it.
                providers.compute(modifiedResource.name(), (key, currentProvider) -> {
                    if (currentProvider == null) {
                        OIDCProviderManager.this.log.warnf("Updating missing OIDC Provider '%s'", key);
                    }
                    return createProvider(modifiedResource.newResource()).orElse(null);
                });
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> removedResource) {
            final String name = removedResource.name();

            readWriteLock.writeLock().lock();
            try {
                checkRunning();
                // Removal ignores case, matching the map's comparator.
                OIDCProvider provider = providers.remove(name);
                if (provider == null) {
                    OIDCProviderManager.this.log.warnf("Removing missing OIDC Provider '%s'", name);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
    }

}
