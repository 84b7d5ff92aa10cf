/*
 * Keeps one decoded configuration of type R in an atomic reference, seeded with the type's
 * default. A nested Factory and Lifecycle refresh it from the singleton resource in the "local"
 * collection. onStartup registers a redundancy listener, creates the resource from the default if
 * none exists, then starts the Factory. updateResource pushes a modify op signed with the existing
 * digest, or a create op, without touching the reference. On a Backup node a decoded backupConfig
 * wins, and a role change across the master boundary re-applies the resource.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CheckReturnValue;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the behavior to support a resource type that represents a singleton.
 * <p>
 * It uses the {@link ConfigurationManager} to fetch the resource based on its type, keeps the decoded
 * configuration up to date from the "local" resource collection, and pushes updates as
 * {@link ChangeOperation}s.
 *
 * @param <R> the configuration type of the singleton that the class represents
 */
public class SingletonResourceHandler<R> extends AbstractLifecycle {

    private final Logger logger;

    private final ConfigurationManager configManager;
    private final @Nullable RedundancyManager redundancyManager;
    /**
     * Last role seen for this node. It starts as Independent, is refreshed on startup and by the
     * redundancy listener, and decides whether a decoded backupConfig is used.
     */
    private final AtomicReference<NodeRole> nodeRole;

    private final ResourceTypeMeta<R> meta;
    /**
     * Default from the meta, or null. It seeds ref, creates a missing resource on startup, and
     * becomes the value after the resource is deleted.
     */
    private final @Nullable R defaultResource;
    /**
     * Current configuration returned by getResource; only the constructor and
     * Lifecycle.updateResource write it.
     */
    private final AtomicReference<R> ref;

    // Creates a ResourceCollectionLifecycle for the local resource collection.
    private final Factory factory;

    public SingletonResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
        this(context.getConfigurationManager(), context.getRedundancyManager(), meta);
    }

    /**
     * Creates a new instance of the singleton resource handler with the default behavior.
     *
     * @param configManager     the configuration manager, as this is the data storage being dealt with
     * @param redundancyManager the redundancy manager, may be null
     * @param meta              the meta-information for the resource type
     */
    public SingletonResourceHandler(
        ConfigurationManager configManager,
        @Nullable RedundancyManager redundancyManager,
        ResourceTypeMeta<R> meta
    ) {
        this.configManager = configManager;
        this.redundancyManager = redundancyManager;
        this.nodeRole = new AtomicReference<>(NodeRole.Independent);

        this.meta = meta;
        // Must come after meta is assigned, because createLogger reads meta to name the logger.
        this.logger = createLogger();

        this.defaultResource = meta.getDefaultConfig().orElse(null);
        this.ref = new AtomicReference<>(defaultResource);

        // Created last, since Factory's constructor reads meta from the enclosing instance.
        this.factory = new Factory(configManager);
    }

    /**
     * Creates the logger for the singleton resource.
     *
     * @return the logger
     */
    protected Logger createLogger() {
        return LoggerFactory.getLogger("SingletonResourceHandler-" + meta.getResourceType());
    }

    /**
     * Records each new role and, when the node moves between acting as master and not, feeds the
     * stored resource back into the local lifecycle so ref is recomputed for the new role.
     */
    private final RedundancyStateListener redundancyStateListener = new RedundancyStateAdapter() {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            NodeRole newRole = newState.getRole();
            // The role is stored even when the update below is skipped, so the next decode still
            // uses it.
            NodeRole oldRole = SingletonResourceHandler.this.nodeRole.getAndSet(newRole);
            // Does nothing while the factory isn't running, or when old and new roles give the
            // same actsAsMaster result.
            if (!factory.isRunning() || newRole.actsAsMaster() == oldRole.actsAsMaster()) return;

            factory.getLifecycle("local").ifPresent(lifecycle -> {
                var resource = configManager.getSingletonResource(meta.getResourceType()).orElse(null);
                // Only a resource that carries a backup config needs to be re-applied on a role change
                if (resource != null && resource.getDataKeys().contains("backupConfig.json")) {
                    logger.info("Redundancy node role changed to {}, updating resource {}", newRole, resource.getResourceId());
                    // Calls the lifecycle's private updateResource directly, which re-decodes and
                    // picks config or backupConfig by the role just stored.
                    lifecycle.updateResource(resource);
                }
            });
        }
    };

    @Override
    protected void onStartup() {
        if (redundancyManager != null) {
            // Reads the role before the factory starts, so the first decode already respects a
            // Backup role.
            nodeRole.set(redundancyManager.getCurrentState().getRole());
            redundancyManager.addRedundancyStateListener(redundancyStateListener);
        }

        // Create the default resource if none exists yet
        var existingResource = configManager.getSingletonResource(meta.getResourceType());
        // Seeds only when the meta supplies a default; otherwise nothing is created here and ref
        // stays null until a resource arrives.
        if (existingResource.isEmpty() && defaultResource != null) {
            var builder = Resource.newBuilder().setResourceCollectionName(meta.getPreferredCollection()).setResourcePath(meta.getResourceType().rootPath());
            meta.getCodec().encode(defaultResource, builder);

            try {
                // Waits on the push so a failure shows up here; a failure is only logged, and
                // startup goes on with ref still holding the default.
                configManager.push(List.of(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "default")))).get();
            } catch (PushException | ExecutionException | InterruptedException ex) {
                logger.error("Failed to create default resource", ex);
                // Restores the interrupt flag that the interrupted get cleared.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Start up the lifecycle
        factory.startup();
    }

    @Override
    protected void onShutdown() {
        // Undoes onStartup: the listener is removed, then the factory stops.
        if (redundancyManager != null) {
            redundancyManager.removeRedundancyStateListener(redundancyStateListener);
        }

        factory.shutdown();
    }

    /**
     * Called when the resource has been changed.
     *
     * @param resource the updated resource
     */
    protected void onResourceUpdated(@Nullable R resource) {
    }

    /**
     * Called when the resource has been changed.
     *
     * @param oldResource the old resource
     * @param newResource the updated resource
     */
    protected void onResourceUpdated(@Nullable R oldResource, @Nullable R newResource) {
        // The lifecycle calls this two-argument hook when ref changes. By default it passes only
        // the new value to the one-argument hook.
        onResourceUpdated(newResource);
    }

    public R getResource() {
        // Null when the meta has no default and no resource has decoded; a resource that fails to
        // decode leaves the previous value here.
        return ref.get();
    }

    /**
     * Pushes the given configuration as a {@link ChangeOperation}, modifying the existing singleton resource
     * or creating it if none exists.
     */
    @CheckReturnValue
    public CompletableFuture<Void> updateResource(R resource) throws PushException {
        return updateResource(resource, null);
    }

    @CheckReturnValue
    public CompletableFuture<Void> updateResource(R resource, @Nullable String actor) throws PushException {
        // Refuses pushes before startup or after shutdown.
        if (!isRunning()) {
            throw new IllegalStateException("SingletonResourceHandler has not been started");
        }

        // Looked up on each call, so the modify targets whichever collection currently defines the
        // resource.
        var existingResource = configManager.getSingletonResource(meta.getResourceType());
        if (existingResource.isPresent()) {
            var collectionName = existingResource.get().getDefiningCollectionName();
            var resourcePath = existingResource.get().getResourcePath();
            // Pairs the resource id with the content digest read just now, tying the modify to
            // that version.
            var signature = new ResourceSignature(new ResourceId(collectionName, resourcePath), existingResource.get().getContentDigest());

            var builder = Resource.newBuilder().setResourceCollectionName(collectionName).setResourcePath(resourcePath);
            meta.getCodec().encode(resource, builder);

            // A null or blank actor is recorded as unknown.
            var newResource = LastModification.update(builder.build(), StringUtils.defaultIfBlank(actor, "unknown"));

            // Returns the push future without waiting; ref changes only later, through the
            // lifecycle events.
            return configManager.push(List.of(ChangeOperation.newModifyOp(newResource, signature)));
        }

        // With no existing resource, a create op is built in the preferred collection at the
        // type's root path.
        var builder = Resource.newBuilder().setResourceCollectionName(meta.getPreferredCollection()).setResourcePath(meta.getResourceType().rootPath());
        meta.getCodec().encode(resource, builder);
        var newResource = LastModification.update(builder.build(), StringUtils.defaultIfBlank(actor, "unknown"));
        return configManager.push(List.of(ChangeOperation.newCreateOp(newResource)));
    }

    /**
     * Per-collection listener created by Factory; it turns collection events into changes of ref.
     */
    private class Lifecycle extends ResourceCollectionLifecycle {
        Lifecycle(RuntimeResourceCollection collection) {
            super(collection);
        }

        /**
         * A null resource yields defaultResource, and one that fails to decode keeps the current
         * ref. Otherwise the decoded config is used, or backupConfig when present on a Backup
         * node.
         */
        private void updateResource(@Nullable Resource resource) {
            var newConfig = Optional.ofNullable(resource)
                .flatMap(this::decodeResource)
                .map(decodedResource -> {
                    var backupConfig = decodedResource.backupConfig();
                    if (nodeRole.get() == NodeRole.Backup && backupConfig.isPresent()) {
                        return backupConfig.get();
                    }
                    return decodedResource.config();
                })
                .orElseGet(() -> {
                    if (resource == null) {
                        return defaultResource;
                    }
                    return ref.get();   // keep the existing value
                });

            // The atomic swap keeps the old and new values given to the hook from the same change;
            // the hook fires only when they differ by equals.
            var oldConfig = ref.getAndSet(newConfig);
            if (!Objects.equals(oldConfig, newConfig)) {
                onResourceUpdated(oldConfig, newConfig);
            }
        }

        /**
         * Every decode failure is logged and becomes an empty Optional, so a bad resource never
         * replaces the current value.
         */
        private Optional<DecodedResource<R>> decodeResource(Resource resource) {
            try {
                return Optional.of(meta.getCodec().decode(resource));
            } catch (ValidationException vex) {
                logger.warn(
                    "Error deserializing singleton resource '{}', resource configuration is invalid: {}",
                    resource.getResourceId(),
                    vex.getValidationErrors(),
                    vex
                );
                return Optional.empty();
            } catch (Exception ex) {
                logger.warn("Error deserializing resource '{}'", resource.getResourceId(), ex);
                return Optional.empty();
            }
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            // Resources present when the lifecycle starts update ref the same way later creations
            // do.
            updateRef(resources);
        }

        /**
         * Stopping the lifecycle leaves ref at its last value.
         */
        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
        }

        private void updateRef(List<Resource> resources) {
            // The filter selects this type's resources, and a singleton should match at most one,
            // so more is an error. An empty list leaves ref unchanged.
            if (resources.size() > 1) {
                throw new IllegalStateException("Expected at most one resource, but found " + resources.size());
            }

            if (!resources.isEmpty()) {
                updateResource(resources.get(0));
            }
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            updateRef(resources);
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            updateRef(resources);
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            // A deleted resource falls back to the defaults
            if (!resourceIds.isEmpty()) {
                updateResource(null);   // will force default
            }
        }
    }

    /**
     * Runs a Lifecycle only for the collection named local, and supplies the type's filter built
     * once from the meta.
     */
    private class Factory extends ResourceCollectionLifecycleFactory<Lifecycle> {
        private final ResourceFilter filter;

        private Factory(ResourceCollectionManager manager) {
            super(manager);
            this.filter = meta.getResourceType().toFilter();
        }

        @Override
        public Lifecycle createLifecycle(RuntimeResourceCollection collection) {
            return new Lifecycle(collection);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return filter;
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            // only run for the local resource collection
            return c -> "local".equals(c.getName());
        }
    }

    //
    // Builder
    //

    /**
     * Creates a new builder for the provided resource meta.
     *
     * @param meta the resource meta
     * @param <R> the resource type
     * @return a new builder
     */
    public static <R> Builder<R> newBuilder(@NonNull ResourceTypeMeta<R> meta) {
        return new Builder<>(meta);
    }

    /**
     * A builder for creating a {@link SingletonResourceHandler}.
     *
     * @param <R> the resource type
     */
    public static class Builder<R> {
        private ConfigurationManager configurationManager;
        private RedundancyManager redundancyManager;
        private final ResourceTypeMeta<R> meta;
        private Consumer<R> resourceChangeListener = r -> {};

        public Builder(@NonNull ResourceTypeMeta<R> meta) {
            this.meta = meta;
        }

        public Builder<R> context(GatewayContext context) {
            return configurationManager(context.getConfigurationManager()).redundancyManager(context.getRedundancyManager());
        }

        public Builder<R> configurationManager(ConfigurationManager manager) {
            this.configurationManager = manager;
            return this;
        }

        public Builder<R> redundancyManager(RedundancyManager redundancyManager) {
            this.redundancyManager = redundancyManager;
            return this;
        }

        public Builder<R> onChange(Consumer<R> resourceChangeListener) {
            this.resourceChangeListener = resourceChangeListener;
            return this;
        }

        public SingletonResourceHandler<R> build() {
            // Only the configuration manager is required; a null redundancy manager just turns off
            // role tracking.
            Preconditions.checkNotNull(configurationManager, "Configuration manager must be set");

            // The anonymous subclass sends the one-argument hook to the listener. Since the
            // two-argument hook isn't overridden, the listener receives only the new value.
            return new SingletonResourceHandler<>(configurationManager, redundancyManager, meta) {
                @Override
                protected void onResourceUpdated(@Nullable R resource) {
                    Builder.this.resourceChangeListener.accept(resource);
                }
            };
        }
    }
}
