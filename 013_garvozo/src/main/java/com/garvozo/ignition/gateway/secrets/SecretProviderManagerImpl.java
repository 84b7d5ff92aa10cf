/*
 * Keeps one managed entry for each configured secret provider, in a map keyed by resource name
 * without regard to case, and keeps that map in step with the configuration through an inner
 * resource handler. The handler's initial, added, removed and updated callbacks build entries with
 * createSecretProvider and shut down the provider an entry replaces. The calls must come in the
 * order setup, startup, shutdown: setup registers the resource type while the state stays NEW,
 * startup moves to RUNNING and registers the SecretsService, and shutdown moves to STOPPED, stops
 * running providers and empties the map. The state field and the map are only touched under
 * readWriteLock, and every lookup and handler callback fails unless the state is RUNNING.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.lifecycle.Lifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.file.FileSecretProviderType;
import com.garvozo.ignition.gateway.secrets.internal.InternalSecretProviderType;
import com.garvozo.ignition.gateway.secrets.remote.RemoteSecretProviderType;

import java.io.IOException;
import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;

import org.slf4j.MDC;

public class SecretProviderManagerImpl implements SecretProviderManager {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SecretProviderManager");

    /**
     * Guards both state and secretProviders: lifecycle steps and handler callbacks take the write
     * lock, while lookups take the read lock.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * The case-insensitive comparator makes "Vault" and "vault" the same key, which matches
     * isCaseSensitive() returning false in the handler.
     */
    private final Map<String, AbstractManagedSecretProvider> secretProviders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final GatewayContext gatewayContext;
    private final Clock clock;
    /**
     * Nanosecond-style source, used here only to time setup, startup and shutdown; it is also
     * handed to each provider through its context.
     */
    private final LongSupplier ticker;

    private final ExtensionPointCollection<SecretProviderType<?>> extensionPoints;

    private final ResourceTypeMeta<ExtensionPointConfig<SecretProviderConfig, ?>> secretProviderMeta;
    private final SecretProviderHandler secretProviderHandler;

    /**
     * The state only moves forward, NEW to RUNNING to STOPPED, and no method sets it back, so a
     * stopped manager cannot be started again.
     */
    private enum State {
        NEW,
        RUNNING,
        STOPPED
    }
    private State state = State.NEW;

    public SecretProviderManagerImpl(GatewayContext gatewayContext, Clock clock, LongSupplier ticker) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");

        // The three built-in provider types are combined with whatever the module manager
        // supplies; createSecretProvider later looks up each resource's type id in this
        // collection.
        extensionPoints = ImmutableExtensionPointCollection.build(
            SecretProviderConfig.RESOURCE_TYPE,
            gatewayContext.getModuleManager(),
            new InternalSecretProviderType(),
            new RemoteSecretProviderType(),
            new FileSecretProviderType()
        );

        secretProviderMeta = ResourceTypeMeta.newExtensionPointBuilder(SecretProviderConfig.class)
            .extensionPointCollection(extensionPoints)
            .resourceType(SecretProviderConfig.RESOURCE_TYPE)
            .categoryNameKey("Resources.SecretProvider")
            .allowDisableOnRestore(false)
            .buildRouteDelegate(routes ->
                routes
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-secret-provider")
            )
            .build();

        // This must come after secretProviderMeta is assigned, because the handler's constructor
        // passes that field to its superclass.
        secretProviderHandler = new SecretProviderHandler(gatewayContext);
    }

    /**
     * A call in the wrong state fails fast, for example getProviders() before startup throws
     * "expected state 'RUNNING' but got 'NEW'".
     */
    private void checkState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("expected state '%s' but got '%s'".formatted(expected, state));
        }
    }

    private void checkRunning() {
        checkState(State.RUNNING);
    }

    /**
     * Elapsed time is end minus start; for example, a start of 1_000 and an end of 2_501_000 pass
     * 2_500_000 to FormatUtil.formatNanoDuration.
     */
    private static String formatDurationSinceNano(LongSupplier ticker, long start) {
        final var end = ticker.getAsLong();
        return FormatUtil.formatNanoDuration(end - start);
    }

    /**
     * Requires NEW and leaves the state at NEW, so startup's own NEW check still passes
     * afterwards; registering the meta makes the secret provider resource type known to the
     * configuration manager.
     */
    public void setup() throws IOException {
        readWriteLock.writeLock().lock();
        try {
            checkState(State.NEW);

            LOG.debug("Setting up...");
            final var start = ticker.getAsLong();

            gatewayContext.getConfigurationManager()
                .getResourceTypeMetaRegistry()
                .register(secretProviderMeta);

            LOG.infof("Setup complete in %s", formatDurationSinceNano(ticker, start));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public void startup() {
        LOG.debug("Starting up...");
        final var start = ticker.getAsLong();

        readWriteLock.writeLock().lock();
        try {
            // RUNNING is set before the handler starts. If the handler delivers resources on this
            // thread during startup, its callbacks pass checkRunning and can take the write lock
            // again, since the lock is reentrant.
            checkState(State.NEW);
            state = State.RUNNING;

            secretProviderHandler.startup();
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // The service is registered after the lock is released, so no network service call runs
        // while the manager holds its write lock.
        gatewayContext.getGatewayNetworkManager().getServiceManager()
            .registerService(SecretsService.class, new SecretsServiceImpl(gatewayContext));

        LOG.infof("Startup completed in %s", formatDurationSinceNano(ticker, start));
    }

    /**
     * Requires RUNNING. Once the state is STOPPED, any later handler callback or lookup throws
     * IllegalStateException instead of touching the emptied map.
     */
    public void shutdown() {
        LOG.debug("Shutting down...");
        final var start = ticker.getAsLong();

        readWriteLock.writeLock().lock();
        try {
            checkRunning();
            state = State.STOPPED;

            secretProviderHandler.shutdown();

            // Only running entries hold a live provider, and only those whose provider implements
            // Lifecycle are shut down; disabled, faulted and no-type entries have nothing to stop.
            secretProviders.values().stream()
                .filter(RunningSecretProvider.class::isInstance).map(RunningSecretProvider.class::cast)
                .map(running -> running.provider)
                .filter(Lifecycle.class::isInstance).map(Lifecycle.class::cast)
                .forEach(Lifecycle::shutdown);
            secretProviders.clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }

        gatewayContext.getGatewayNetworkManager().getServiceManager()
            .unregisterService(SecretsService.class);

        LOG.infof("Shutdown completed in %s", formatDurationSinceNano(ticker, start));
    }

    @Override
    public ExtensionPointCollection<SecretProviderType<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    /**
     * Sealed to exactly four variants, so every map entry is disabled, faulted, missing its type,
     * or running; each variant keeps the decoded resource it was built from.
     */
    public sealed static abstract class AbstractManagedSecretProvider implements ManagedSecretProvider
        permits DisabledSecretProvider, FaultedSecretProvider, NoTypeSecretProvider, RunningSecretProvider {

        private final DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource;

        private AbstractManagedSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            this.resource = Objects.requireNonNull(resource, "resource cannot be null");
        }

        @Override
        public DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> getResource() {
            return resource;
        }
    }

    /**
     * Built when the resource is not enabled; list and read always throw
     * UnsupportedOperationException naming the provider.
     */
    public static final class DisabledSecretProvider extends AbstractManagedSecretProvider {
        private DisabledSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            super(resource);
        }

        private UnsupportedOperationException disabledException() {
            return new UnsupportedOperationException("Secret Provider '%s' is disabled"
                .formatted(getResource().name()));
        }

        @Override
        public List<String> list() throws SecretProviderException {
            throw disabledException();
        }

        @Override
        public Plaintext read(String name) throws SecretProviderException {
            throw disabledException();
        }
    }

    /**
     * Keeps the exception thrown while creating or starting the provider; getFault exposes it, and
     * faultException chains it as the cause.
     */
    public static final class FaultedSecretProvider extends AbstractManagedSecretProvider {
        private final Exception fault;

        private FaultedSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource, Exception fault) {
            super(resource);
            this.fault = Objects.requireNonNull(fault, "fault cannot be null");
        }

        public Exception getFault() {
            return fault;
        }

        private UnsupportedOperationException faultException() {
            return new UnsupportedOperationException("Secret Provider '%s' is faulted"
                .formatted(getResource().name()), fault);
        }

        @Override
        public List<String> list() throws SecretProviderException {
            throw faultException();
        }

        @Override
        public Plaintext read(String name) throws SecretProviderException {
            throw faultException();
        }
    }

    /**
     * Built when the resource's type id is not in the extension point collection; the message
     * names the missing type, not the provider.
     */
    public static final class NoTypeSecretProvider extends AbstractManagedSecretProvider {
        private NoTypeSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            super(resource);
        }

        private UnsupportedOperationException noTypeException() {
            return new UnsupportedOperationException("No provider type '%s'"
                .formatted(getResource().config().type()));
        }

        @Override
        public List<String> list() throws SecretProviderException {
            throw noTypeException();
        }

        @Override
        public Plaintext read(String name) throws SecretProviderException {
            throw noTypeException();
        }
    }

    /**
     * The only variant that does real work; list and read go straight to the wrapped provider
     * without taking the manager's lock.
     */
    public static final class RunningSecretProvider extends AbstractManagedSecretProvider {

        private final SecretProvider provider;

        private RunningSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource, SecretProvider provider) {
            super(resource);
            this.provider = Objects.requireNonNull(provider, "provider cannot be null");
        }

        @Override
        public List<String> list() throws SecretProviderException {
            return provider.list();
        }

        @Override
        public Plaintext read(String name) throws SecretProviderException {
            return provider.read(name);
        }
    }

    /**
     * Handed to a provider type's createProvider; as an inner class, it gives the provider the
     * manager's gateway context, clock and ticker.
     */
    private class SecretProviderContextImpl implements SecretProviderContext {
        private final DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource;
        private final LoggerEx log;

        private SecretProviderContextImpl(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            this.resource = Objects.requireNonNull(resource, "resource cannot be null");

            // @formatter:off
            this.log = LoggerEx.newBuilder()
                .mdcContext(new Object[] {
                    "name", resource.name(),
                    "type", resource.config().type()
                })
                .build("gateway.SecretProvider");
            // @formatter:on
        }

        @Override
        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        @Override
        public LoggerEx getLog() {
            return log;
        }

        @Override
        public DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> getResource() {
            return resource;
        }

        public Clock getClock() {
            return clock;
        }

        @Override
        public LongSupplier getTicker() {
            return ticker;
        }
    }

    /**
     * Returns an unmodifiable copy taken under the read lock, so callers can iterate it after the
     * lock is released and later map changes do not appear in it.
     */
    @Override
    public Collection<? extends ManagedSecretProvider> getProviders() {
        readWriteLock.readLock().lock();
        try {
            checkRunning();
            return List.copyOf(secretProviders.values());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Lookup ignores case, and entries of every variant are returned, so a caller may get a
     * disabled or faulted entry whose list and read throw.
     */
    @Override
    public Optional<? extends ManagedSecretProvider> getProvider(String name) {
        readWriteLock.readLock().lock();
        final ManagedSecretProvider provider;
        try {
            checkRunning();
            provider = secretProviders.get(name);
        } finally {
            readWriteLock.readLock().unlock();
        }
        return Optional.ofNullable(provider);
    }

    private class SecretProviderHandler extends NamedResourceHandler<ExtensionPointConfig<SecretProviderConfig, ?>> {

        private SecretProviderHandler(GatewayContext context) {
            super(context, secretProviderMeta);
        }

        /**
         * This agrees with the TreeMap comparator, so resource names that differ only in case
         * always resolve to one entry.
         */
        @Override
        protected boolean isCaseSensitive() {
            // Secret providers are case-insensitive only
            return false;
        }

        /**
         * Every resource is accepted, including disabled ones, so each configured name gets a map
         * entry.
         */
        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            return true;
        }

        /**
         * The checks run in order: disabled, then unknown type, then create, then start for
         * Lifecycle providers. A failure in create or start is logged and returned as a
         * FaultedSecretProvider instead of being thrown, so the callers' compute and put calls
         * always store an entry.
         */
        private AbstractManagedSecretProvider createSecretProvider(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> resource) {
            final var typeId = resource.config().type();

            // Name and type are put in the thread's MDC so these LOG lines carry them; the finally
            // block removes both on every return path.
            MDC.put("name", resource.name());
            MDC.put("type", typeId);
            try {
                if (!resource.enabled()) {
                    LOG.info("Secret provider is disabled");
                    return new DisabledSecretProvider(resource);
                }

                final var optProviderType = extensionPoints.getType(typeId);
                if (optProviderType.isEmpty()) {
                    LOG.warn("Unable to create new secret provider: type does not exist");
                    return new NoTypeSecretProvider(resource);
                }
                final var providerType = optProviderType.get();

                final var context = new SecretProviderContextImpl(resource);

                final SecretProvider provider;
                try {
                    provider = providerType.createProvider(context);
                } catch (Exception e) {
                    LOG.warn("Unexpected problem creating new secret provider", e);
                    return new FaultedSecretProvider(resource, e);
                }

                // Only providers that implement Lifecycle get startup; any other provider is
                // wrapped as running as soon as it is created.
                if (provider instanceof Lifecycle lifecycle) {
                    try {
                        lifecycle.startup();
                    } catch (Exception e) {
                        LOG.warn("Unexpected problem starting new secret provider", e);
                        return new FaultedSecretProvider(resource, e);
                    }
                }

                return new RunningSecretProvider(resource, provider);
            } finally {
                MDC.remove("name");
                MDC.remove("type");
            }
        }

        @Override
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>>> decodedResources) {
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // Entries are built in list order and stored with put, so a later resource whose
                // name matches an earlier one, ignoring case, replaces the earlier entry.
                for (var resource : decodedResources) {
                    final var provider = createSecretProvider(resource);
                    secretProviders.put(resource.name(), provider);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> newResource) {
            final var newName = newResource.name();

            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // compute removes the old entry and builds the new one in a single map operation
                // under the write lock. If the shutdown of a colliding running provider throws,
                // the error is logged and swallowed so the new entry is still created.
                secretProviders.compute(newName, (key, oldProvider) -> {
                    if (oldProvider != null) {
                        LOG.warnf("Added provider '%s' collides with existing provider", key);

                        if (oldProvider instanceof RunningSecretProvider running && running.provider instanceof Lifecycle lifecycle) {
                            try {
                                lifecycle.shutdown();
                            } catch (Exception e) {
                                LOG.warnf("Uncaught exception while shutting down provider '%s'", key, e);
                            }
                        }
                    }

                    return createSecretProvider(newResource);
                });
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> removedResource) {
            final var name = removedResource.name();

            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // A missing name is only logged; a removed running provider that implements
                // Lifecycle is shut down, and any exception it throws is logged.
                final var provider = secretProviders.remove(name);
                if (provider == null) {
                    LOG.warnf("Removing missing provider '%s'", name);
                } else if (provider instanceof RunningSecretProvider running && running.provider instanceof Lifecycle lifecycle) {
                    try {
                        lifecycle.shutdown();
                    } catch (Exception e) {
                        LOG.warnf("Uncaught exception while shutting down provider '%s'", name, e);
                    }
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<SecretProviderConfig, ?>> modified) {
            readWriteLock.writeLock().lock();
            try {
                checkRunning();

                // The old provider is shut down before the new one is created from the updated
                // resource. If no entry exists for the name, one is still created, after a
                // warning.
                secretProviders.compute(modified.name(), (key, currentProvider) -> {
                    if (currentProvider == null) {
                        LOG.warnf("Updating missing provider '%s'", key);
                    } else if (currentProvider instanceof RunningSecretProvider running && running.provider instanceof Lifecycle lifecycle) {
                        try {
                            lifecycle.shutdown();
                        } catch (Exception e) {
                            LOG.warnf("Uncaught exception while shutting down provider '%s'", key, e);
                        }
                    }

                    return createSecretProvider(modified.newResource());
                });
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
    }
}
