package com.garvozo.ignition.gateway.config;

import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CheckReturnValue;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base resource handler type for "named resources". This may be sub classed for your resource type, or an instance
 * may be created through {@link #newBuilder(ResourceTypeMeta)}.
 * <p>
 * Basic usage would look like this:
 * <p>
 * <code>
 * NamedResourceHandler&lt;Stuff&gt; handler = NamedResourceHandler.newBuilder(new StuffTypeMeta())
 * .configurationManager(configManager)
 * .build();
 * handler.startup();
 *
 * handler.create("newname", new Stuff(...), "someuser");
 *
 * handler.renameAndModify("oldname", "new name", new Stuff(...));
 *
 * handler.delete("somename", ReferenceHandling.ABORT);
 * </code>
 *
 * @param <R> the java object that your resource maps to
 */
public abstract class NamedResourceHandler<R> extends AbstractLifecycle {

    protected final Logger logger;

    protected final ResourceTypeMeta<R> meta;
    protected final ConfigurationManager configManager;

    private final Factory factory;

    @Nullable
    private final RedundancyManager redundancyManager;

    /**
     * The current redundancy role of this node.
     */
    private final AtomicReference<NodeRole> nodeRole;

    /**
     * Published snapshot keyed by name, lower-cased for case-insensitive handlers. It is always
     * replaced whole with an unmodifiable map and never mutated in place, so readers need no lock.
     * It stays empty until the collection lifecycle starts.
     */
    private final AtomicReference<Map<String, DecodedResource<R>>> resourceMap =
        new AtomicReference<>(Collections.emptyMap());

    protected NamedResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
        this(context.getConfigurationManager(), context.getRedundancyManager(), meta);
    }

    protected NamedResourceHandler(
        ConfigurationManager configManager,
        @Nullable RedundancyManager redundancyManager,
        ResourceTypeMeta<R> meta
    ) {
        this.logger = LoggerFactory.getLogger("NamedResourceHandler-" + meta.getResourceType());
        this.configManager = configManager;
        this.redundancyManager = redundancyManager;
        this.meta = meta;
        this.factory = new Factory(configManager);
        this.nodeRole = new AtomicReference<>(NodeRole.Independent);
    }

    /**
     * Role changes only matter for resources that carry a backup config, because
     * BackupAwareDecodedResource.config() switches on the current role. The role is stored before
     * notifying, so callbacks read the config for the new role. Nothing fires when both roles
     * agree on actsAsMaster, or while the handler is stopped.
     */
    private final RedundancyStateListener redundancyStateListener = new RedundancyStateAdapter() {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            NodeRole newNodeRole = newState.getRole();
            NodeRole oldNodeRole = nodeRole.getAndSet(newNodeRole);

            // Only resources with a backup config are affected by a role change
            if (oldNodeRole.actsAsMaster() != newNodeRole.actsAsMaster() && isRunning()) {
                List<DecodedResource<R>> resourcesWithBackupConfig =
                    resourceMap.get().values().stream().filter(r -> r.backupConfig().isPresent()).toList();

                if (!resourcesWithBackupConfig.isEmpty()) {
                    logger.info(
                        "Updating {} {} resource(s) due to redundancy role change, new role: {}",
                        resourcesWithBackupConfig.size(),
                        meta.getResourceType(),
                        newNodeRole
                    );

                    onResourcesUpdated(resourcesWithBackupConfig);
                }
            }
        }
    };

    //------------------------------------------------------------------
    //-- Public API
    //------------------------------------------------------------------

    /**
     * Get a list of all resources of this type in the configuration manager. Resources will be ordered by path.
     */
    public List<DecodedResource<R>> getResources() {
        // Sorted on each call, so callers get path order even though lookup is by name key.
        return resourceMap.get().values().stream()
            .sorted(Comparator.comparing(r -> r.resource().getResourcePath()))
            .toList();
    }

    /**
     * Get a particular named resource if it exists
     */
    public Optional<DecodedResource<R>> findResource(String name) {
        return Optional.ofNullable(resourceMap.get().get(key(name)));
    }

    /**
     * Create a named resource asynchronously.
     *
     * @param name   name of resource, in the appropriate case for names in this resource handler
     * @param config resource configuration
     * @throws PushException if the change could not be pushed
     */
    @CheckReturnValue
    public CompletableFuture<Void> create(String name, R config) throws PushException {
        return create(name, config, null);
    }


    /**
     * Create a named resource asynchronously.
     *
     * @param actor  who is "making" the change
     * @param name   name of resource, in the appropriate case for names in this resource handler
     * @param config resource configuration
     * @throws PushException if the change could not be pushed
     */
    @CheckReturnValue
    public CompletableFuture<Void> create(String name, R config, @Nullable String actor)
        throws PushException {

        return create(name, config, actor, b -> {
        });
    }

    /**
     * Create a named resource asynchronously.
     *
     * @param actor  who is "making" the change
     * @param name   name of resource, in the appropriate case for names in this resource handler
     * @param config resource configuration
     * @throws PushException if the change could not be pushed
     */
    @CheckReturnValue
    public CompletableFuture<Void> create(
        String name,
        R config,
        @Nullable String actor,
        Consumer<ResourceBuilder> customizer
    ) throws PushException {
        if (!isRunning()) {
            throw new IllegalStateException("Handler is not started");
        }

        // The new resource gets a random UUID attribute by default. Rename-aware handlers rely on
        // this attribute to match a delete and a create in one batch as a rename.
        ResourceBuilder resource = Resource.newBuilder()
            .setResourceCollectionName(meta.getPreferredCollection())
            .setResourcePath(meta.getResourceType().childPath(name))
            .putAttribute("uuid", newUuid(config).toString());

        meta.getCodec().encode(config, resource);

        customizer.accept(resource);

        // A blank or null actor is recorded as "unknown". The returned future completes when the
        // push completes, and nothing here waits on it.
        return configManager.push(List.of(
            ChangeOperation.newCreateOp(
                LastModification.update(resource.build(), StringUtils.defaultIfBlank(actor, "unknown"))
            )
        ));
    }

    protected @NonNull UUID newUuid(R config) {
        return UUID.randomUUID();
    }

    /**
     * Modify an existing named resource
     *
     * @throws PushException if the given name does NOT exist
     */
    @CheckReturnValue
    public CompletableFuture<Void> modify(String name, R config) throws PushException {
        return modify(name, config, null);
    }

    /**
     * Modify an existing named resource
     *
     * @throws PushException if the given name does NOT exist
     */
    @CheckReturnValue
    public CompletableFuture<Void> modify(String name, R config, String actor) throws PushException {
        return modify(name, config, actor, b -> {
        });
    }

    /**
     * Modify an existing named resource
     *
     * @throws PushException if the given name does NOT exist
     */
    @CheckReturnValue
    public CompletableFuture<Void> modify(
        String name,
        R config,
        @Nullable String actor,
        Consumer<ResourceBuilder> customizer
    ) throws PushException {
        if (!isRunning()) {
            throw new IllegalStateException("Handler is not started");
        }

        Resource existing = configManager.getNamedResource(meta.getResourceType(), name)
            .orElseThrow(() -> new PushException(
                "Cannot update resource %s/%s: not found".formatted(meta.getResourceType(), name)
            ));

        // signature of the existing resource, checked when the change is pushed
        ResourceSignature trueSignature = new ResourceSignature(
            new ResourceId(existing.getDefiningCollectionName(), existing.getResourcePath()),
            existing.getContentDigest()
        );

        // Writes back to the collection that defines the resource, not the preferred collection,
        // so the edit lands where the resource actually lives.
        ResourceBuilder copy = existing.toBuilder()
            .setResourceCollectionName(existing.getDefiningCollectionName());

        meta.getCodec().encode(config, copy);

        customizer.accept(copy);

        return configManager.push(List.of(
            ChangeOperation.newModifyOp(
                LastModification.update(copy.build(), StringUtils.defaultIfBlank(actor, "unknown")),
                trueSignature
            )
        ));
    }

    /**
     * Delegates that support grouped resource references return them directly. Otherwise their
     * flat reference list is wrapped into a single References, or into an empty list when there
     * are none, so callers can test isEmpty per group.
     */
    private static Collection<? extends References> findReferences(
        ConfigurationManager manager,
        ResourcePath path,
        ResourceReferenceDelegate<?> delegate
    ) {
        if (delegate.resourceReferencesSupported()) {
            return delegate.getResourceReferences(manager, path);
        } else {
            Collection<Reference> references = delegate.getReferences(manager, path);

            return references.isEmpty()
                ? Collections.emptyList()
                : Collections.singletonList(new ImmutableReferences(references));
        }
    }

    /**
     * Every registered resource type is asked whether it points at this name under this handler's
     * resource type.
     */
    private List<? extends References> findReferences(String name) {
        ResourcePath path = meta.getResourceType().subPath(name);

        return configManager.getResourceTypeMetaRegistry().getAllTypes().stream()
            .map(ResourceTypeMeta::getReferenceDelegate)
            .map(delegate -> findReferences(configManager, path, delegate))
            .flatMap(Collection::stream)
            .toList();
    }

    /**
     * Rename and modify an existing named resource
     *
     * @param oldName old name, in the appropriate case for names in this resource handler
     * @param newName new name, in the appropriate case for names in this resource handler
     * @throws PushException if the rename failed for any reason
     */
    @CheckReturnValue
    public CompletableFuture<Void> renameAndModify(String oldName, String newName, R config) throws PushException {
        return renameAndModify(oldName, newName, config, null);
    }

    /**
     * Rename and modify an existing named resource
     *
     * @param oldName old name, in the appropriate case for names in this resource handler
     * @param newName new name, in the appropriate case for names in this resource handler
     * @param actor   who is "making" the rename
     * @throws PushException if the rename failed for any reason
     */
    @CheckReturnValue
    public CompletableFuture<Void> renameAndModify(String oldName, String newName, R config, @Nullable String actor)
        throws PushException {
        return renameAndModify(oldName, newName, config, actor, b -> {
        }, ReferenceHandling.UPDATE);
    }

    /**
     * Rename and modify an existing named resource
     *
     * @param oldName old name, in the appropriate case for names in this resource handler
     * @param newName new name, in the appropriate case for names in this resource handler
     * @param actor   who is "making" the rename
     * @throws PushException if the rename failed for any reason
     */
    @CheckReturnValue
    public CompletableFuture<Void> renameAndModify(
        String oldName,
        String newName,
        R config,
        @Nullable String actor,
        Consumer<ResourceBuilder> customizer
    ) throws PushException {

        return renameAndModify(oldName, newName, config, actor, customizer, ReferenceHandling.UPDATE);
    }

    /**
     * Rename and modify an existing named resource
     *
     * @param oldName old name, in the appropriate case for names in this resource handler
     * @param newName new name, in the appropriate case for names in this resource handler
     * @param actor   who is "making" the rename
     * @throws PushException if the rename failed for any reason
     */
    @CheckReturnValue
    public CompletableFuture<Void> renameAndModify(
        String oldName,
        String newName,
        R config,
        @Nullable String actor,
        Consumer<ResourceBuilder> customizer,
        ReferenceHandling referencePolicy
    ) throws PushException {
        if (!isRunning()) {
            throw new IllegalStateException("Handler is not started");
        }

        Resource existing = configManager.getNamedResource(meta.getResourceType(), oldName)
            .orElseThrow(() -> new PushException(
                "Cannot rename and modify resource %s/%s: not found".formatted(meta.getResourceType(), oldName)
            ));

        // The reference updates, the delete of the old path and the create at the new path all go
        // out in one push. When rename awareness is on, the create carries over the existing UUID,
        // so listeners see a rename.
        List<ChangeOperation> changes = new ArrayList<>();

        // Get any references to the old name.
        List<? extends References> references = findReferences(oldName);
        // ABORT fails on any non-empty reference set. UPDATE rewrites the references to point at
        // the new path. Any other policy renames and leaves the references as they are.
        if (references.stream().anyMatch(r -> !r.isEmpty())) {
            if (referencePolicy == ReferenceHandling.ABORT) {
                throw new PushException(
                    "Cannot rename resource %s/%s: references found".formatted(meta.getResourceType(), oldName)
                );
            }

            // Copy the old references, point them at the new path, and add them to the list of changes.
            else if (referencePolicy == ReferenceHandling.UPDATE) {
                ResourcePath newPath = meta.getResourceType().subPath(newName);

                references.stream()
                    .map(ref -> ref.updateReferences(newPath))
                    .flatMap(Collection::stream)
                    .forEach(changes::add);
            }
        }

        // signature of the existing resource, checked when the change is pushed
        ResourceSignature trueSignature = new ResourceSignature(
            new ResourceId(existing.getDefiningCollectionName(), existing.getResourcePath()),
            existing.getContentDigest()
        );

        ResourceBuilder copy = existing.toBuilder()
            .setResourceCollectionName(existing.getDefiningCollectionName())
            .setResourcePath(meta.getResourceType().childPath(newName));

        meta.getCodec().encode(config, copy);

        customizer.accept(copy);

        // The delete is added before the create within the same push.
        changes.add(ChangeOperation.newDeleteOp(trueSignature));

        changes.add(ChangeOperation.newCreateOp(
            LastModification.update(copy.build(), StringUtils.defaultIfBlank(actor, "unknown"))
        ));

        return configManager.push(changes);
    }

    /**
     * Delete an existing named resource, fail if any references
     *
     * @throws PushException if there's something that references the resource, or the resource did not exist
     */
    @CheckReturnValue
    public CompletableFuture<Void> delete(String name) throws PushException {
        return delete(name, ReferenceHandling.ABORT);
    }

    /**
     * Delete an existing named resource, fail if any references and referencePolicy is ABORT
     *
     * @throws PushException if there's something that references the resource, or the resource did not exist
     */
    @CheckReturnValue
    public CompletableFuture<Void> delete(String name, ReferenceHandling referencePolicy) throws PushException {
        if (!isRunning()) {
            throw new IllegalStateException("Handler is not started");
        }

        Resource existing = configManager.getNamedResource(meta.getResourceType(), name)
            .orElseThrow(() -> new PushException(
                "Cannot delete resource %s/%s: not found".formatted(meta.getResourceType(), name)
            ));

        // Get any references to this resource.
        List<? extends References> references = findReferences(name);
        // UPDATE has no meaning when deleting, so it is rejected as an argument error. It is
        // rejected only when references actually exist; with no references, any policy deletes.
        if (references.stream().anyMatch(r -> !r.isEmpty())) {
            if (referencePolicy == ReferenceHandling.ABORT) {
                throw new PushException(
                    "Cannot delete resource %s/%s: references found".formatted(meta.getResourceType(), name)
                );
            } else if (referencePolicy == ReferenceHandling.UPDATE) {
                throw new IllegalArgumentException("Reference handling UPDATE is not supported for delete");
            }
        }

        // signature of the existing resource, checked when the change is pushed
        ResourceSignature trueSignature = new ResourceSignature(
            new ResourceId(existing.getDefiningCollectionName(), existing.getResourcePath()),
            existing.getContentDigest()
        );

        return configManager.push(List.of(
            ChangeOperation.newDeleteOp(trueSignature)
        ));
    }

    //------------------------------------------------------------------
    //-- Internal API for subclasses
    //------------------------------------------------------------------

    /**
     * Subclassing interface point. Called when the resource collection starts up and is passed a list of all
     * resources that passed the filter.
     *
     * @param resources the full set of resources
     */
    protected void onInitialResources(List<DecodedResource<R>> resources) {
    }

    /**
     * Subclassing interface point. Called after a change to the configuration store for each resource that was added.
     */
    protected void onResourceAdded(DecodedResource<R> newResource) {
    }

    /**
     * Subclassing interface point. Called after a change to the configuration store for each resource that was
     * modified or renamed.
     */
    protected void onResourceUpdated(ModifiedResource<R> modifiedResource) {
    }

    /**
     * Subclassing interface point. Called after a change to the configuration store for each resource that was
     * removed.
     */
    protected void onResourceRemoved(DecodedResource<R> removedResource) {
    }

    /**
     * Subclassing interface point. Called at the completion of a change to the configuration store, and when a
     * redundancy role change affects resources with a backup configuration.
     *
     * @param resources the named resource configuration
     */
    protected void onResourcesUpdated(List<DecodedResource<R>> resources) {
    }

    /**
     * Called by the superclass when this lifecycle is starting up. Registers for redundancy state changes and starts
     * the resource collection listener.
     */
    protected void onStartup() {
        // The current role is read before the listener is registered. Until then, and when there
        // is no redundancy manager, the role stays Independent.
        if (redundancyManager != null) {
            this.nodeRole.set(redundancyManager.getCurrentState().getRole());
            redundancyManager.addRedundancyStateListener(redundancyStateListener);
        }

        factory.startup();
    }

    /**
     * Called by the superclass when this lifecycle is shutting down. Unregisters from redundancy state changes and
     * shuts down the resource collection listener.
     */
    protected void onShutdown() {
        if (redundancyManager != null) {
            redundancyManager.removeRedundancyStateListener(redundancyStateListener);
        }

        factory.shutdown();
    }

    /**
     * Override to apply configuration that is not directly part of the resource configuration
     */
    protected Optional<DecodedResource<R>> decode(Resource resource) {
        try {
            return Optional.of(meta.getCodec().decode(resource))
                .map(BackupAwareDecodedResource::new);
        } catch (ValidationException vex) {
            logger.warn(
                "Error deserializing resource '{}', resource configuration is invalid: {}",
                resource.getResourceId(),
                vex.getValidationErrors(),
                vex
            );

            return Optional.empty();
        } catch (Exception ex) {
            logger.warn(
                "Error deserializing resource '{}/{}'",
                resource.getDefiningCollectionName(),
                resource.getResourcePath(),
                ex
            );

            return Optional.empty();
        }
    }

    /**
     * Override to prevent some decoded resources from being active in the handler
     */
    protected boolean filter(DecodedResource<R> resource) {
        return resource.enabled();
    }

    protected boolean isCaseSensitive() {
        return true;
    }

    protected boolean isRenameAware() {
        return false;
    }

    /**
     * Must fold names exactly like Lifecycle.key so that lookups match the stored keys.
     */
    private String key(String name) {
        return isCaseSensitive() ? name : name.toLowerCase();
    }

    /**
     * Implementation of decoded resource that is aware of our node role, and will provide the correct configuration to
     * use for decisions in the handler implementation.
     */
    private class BackupAwareDecodedResource implements DecodedResource<R> {

        private final DecodedResource<R> delegate;

        private BackupAwareDecodedResource(DecodedResource<R> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Resource resource() {
            return delegate.resource();
        }

        @Override
        public R config() {
            Optional<R> backupConfig = delegate.backupConfig();
            if (backupConfig.isPresent() && nodeRole.get() == NodeRole.Backup) {
                return backupConfig.get();
            } else {
                return delegate.config();
            }
        }

        public R standardConfig() {
            return delegate.config();
        }

        @Override
        public Optional<R> backupConfig() {
            return delegate.backupConfig();
        }

    }

    // Per-collection lifecycle; its working state is reset in onBeforeChanges.
    private class Lifecycle extends ResourceCollectionLifecycle {

        private final Lock lock = new ReentrantLock();
        private final Map<String, DecodedResource<R>> workingMap = new HashMap<>();
        private final List<DecodedResource<R>> addedResources = new LinkedList<>();
        private final List<ModifiedResource<R>> modifiedResources = new LinkedList<>();
        private final List<DecodedResource<R>> deletedResources = new LinkedList<>();

        Lifecycle(RuntimeResourceCollection collection) {
            super(collection);
        }

        private String key(ResourcePath path) {
            return isCaseSensitive() ? path.getName() : path.getName().toLowerCase();
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            // Startup map: resources without a required UUID, that fail to decode, or that the
            // filter rejects are dropped. The rest are sorted by path and keyed by name,
            // lower-cased when the handler is case insensitive. Two paths whose names fold to the
            // same key throw IllegalStateException, which aborts startup rather than silently
            // keeping one.
            Map<String, DecodedResource<R>> map = resources.stream()
                .filter(this::requireUuid)
                .map(NamedResourceHandler.this::decode)
                .flatMap(Optional::stream)
                .filter(NamedResourceHandler.this::filter)
                .sorted(Comparator.comparing(r -> r.resource().getResourcePath()))
                .collect(Collectors.toMap(r -> key(r.resource().getResourcePath()), r -> r, (a, b) -> {
                    throw new IllegalStateException("Duplicate resource path: " + a.resource().getResourcePath());
                }, LinkedHashMap::new));

            // Callbacks get their own list copy, separate from the published map.
            var unmodifiableMap = Collections.unmodifiableMap(map);
            resourceMap.set(unmodifiableMap);

            NamedResourceHandler.this.onInitialResources(List.copyOf(unmodifiableMap.values()));
        }

        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
        }

        private boolean requireUuid(Resource resource) {
            if (isRenameAware() && ResourceUtil.getUuid(resource).isEmpty()) {
                logger.warn(
                    "Resource {} does not have required UUID attribute, will not be loaded",
                    resource.getResourcePath()
                );

                return false;
            } else {
                return true;
            }
        }

        /**
         * Takes the lock that onAfterChanges releases in its finally block, so the two must always
         * be called as a pair. The working state is rebuilt from the published map, so each change
         * batch starts from the last committed snapshot.
         */
        @Override
        protected void onBeforeChanges(ResourceChangeContext context) {
            lock.lock();
            workingMap.clear();
            deletedResources.clear();
            addedResources.clear();
            modifiedResources.clear();

            workingMap.putAll(resourceMap.get());
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            for (ResourceId resourceId : resourceIds) {
                ResourcePath path = resourceId.getResourcePath();

                DecodedResource<R> removed = workingMap.remove(key(path));
                if (removed != null) {
                    deletedResources.add(removed);
                }
            }
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            resources.stream()
                .filter(this::requireUuid)
                .map(NamedResourceHandler.this::decode)
                .flatMap(Optional::stream)
                .filter(NamedResourceHandler.this::filter)
                .forEach(r -> {
                    workingMap.put(key(r.resource().getResourcePath()), r);

                    // Rename detection only works if deletions for the batch are delivered before
                    // creations, because it searches deletedResources for a matching UUID. A match
                    // moves the entry from removed to updated, so subclasses see one
                    // onResourceUpdated instead of a remove and an add.
                    if (isRenameAware()) {
                        // a deleted resource with the same UUID means this is a rename
                        UUID id = ResourceUtil.getUuid(r.resource()).orElseThrow();
                        DecodedResource<R> renamedResource = null;

                        ListIterator<DecodedResource<R>> iter = deletedResources.listIterator();
                        while (iter.hasNext()) {
                            DecodedResource<R> removed = iter.next();
                            UUID removedId = ResourceUtil.getUuid(removed.resource()).orElseThrow();

                            if (id.equals(removedId)) {
                                iter.remove();
                                renamedResource = removed;
                                break;
                            }
                        }

                        if (renamedResource != null) {
                            modifiedResources.add(new ModifiedResource<>(renamedResource, r));
                        } else {
                            addedResources.add(r);
                        }
                    } else {
                        addedResources.add(r);
                    }
                });
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            for (Resource resource : resources) {
                ResourcePath path = resource.getResourcePath();

                // A modified resource that no longer decodes or no longer passes the filter is
                // treated as a removal. A modified resource that had been filtered out before and
                // now passes is treated as an addition.
                Optional<DecodedResource<R>> resourceObj =
                    NamedResourceHandler.this.decode(resource)
                        .filter(NamedResourceHandler.this::filter);

                if (resourceObj.isPresent()) {
                    DecodedResource<R> oldCopy = workingMap.put(key(path), resourceObj.get());

                    if (oldCopy != null) {
                        modifiedResources.add(new ModifiedResource<>(oldCopy, resourceObj.get()));
                    } else {
                        addedResources.add(resourceObj.get());
                    }
                } else {
                    DecodedResource<R> previous = workingMap.remove(key(path));

                    if (previous != null) {
                        deletedResources.add(previous);
                    }
                }
            }
        }

        /**
         * Publishes the new snapshot before any callback runs, so callbacks that read getResources
         * or findResource see the post-change state. Entries are ordered by key, which for names
         * under one type follows path order. Each callback is isolated with its own catch, so one
         * failing subscriber cannot skip later callbacks or leave the lock held. Callback order is
         * removals, then additions, then updates, then the whole-list notification.
         */
        @Override
        protected void onAfterChanges() {
            try {
                Map<String, DecodedResource<R>> sortedMap = workingMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a,
                        LinkedHashMap::new));

                var unmodifiableMap = Collections.unmodifiableMap(sortedMap);
                resourceMap.set(unmodifiableMap);

                for (DecodedResource<R> deleted : deletedResources) {
                    try {
                        NamedResourceHandler.this.onResourceRemoved(deleted);
                    } catch (Throwable unexpected) {
                        logger.error("Unexpected exception in onResourceRemoved", unexpected);
                    }
                }

                for (DecodedResource<R> addedResource : addedResources) {
                    try {
                        NamedResourceHandler.this.onResourceAdded(addedResource);
                    } catch (Throwable unexpected) {
                        logger.error("Unexpected exception in onResourceAdded", unexpected);
                    }
                }

                for (ModifiedResource<R> modifiedResource : modifiedResources) {
                    try {
                        NamedResourceHandler.this.onResourceUpdated(modifiedResource);
                    } catch (Throwable unexpected) {
                        logger.error("Unexpected exception in onResourceUpdated", unexpected);
                    }
                }

                try {
                    NamedResourceHandler.this.onResourcesUpdated(unmodifiableMap.values().stream().toList());
                } catch (Throwable unexpected) {
                    logger.error("Unexpected exception in onResourcesUpdated", unexpected);
                }
            } finally {
                lock.unlock();
            }
        }

    }

    private class Factory extends ResourceCollectionLifecycleFactory<NamedResourceHandler<R>.Lifecycle> {

        private final ResourceFilter filter;

        private Factory(ResourceCollectionManager manager) {
            super(manager);
            filter = meta.getResourceType().toFilter();
        }

        @Override
        public NamedResourceHandler<R>.Lifecycle createLifecycle(RuntimeResourceCollection collection) {
            return new Lifecycle(collection);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return filter;
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            // Only the collection named "local" is tracked, so resources in other collections
            // never reach this handler.
            return rc -> "local".equals(rc.getName());
        }
    }

    public static <R> Builder<R> newBuilder(@NonNull ResourceTypeMeta<R> meta) {
        return new Builder<>(meta);
    }

    /**
     * A builder for the case where you don't want to subclass the resource handling logic. Otherwise, subclass
     * {@link NamedResourceHandler} and override {@link NamedResourceHandler#onResourceUpdated(ModifiedResource)}, etc.
     *
     * @param <R> the java object that your resource maps to
     */
    public static class Builder<R> {

        private ConfigurationManager configManager;

        private RedundancyManager redundancyManager;

        private final ResourceTypeMeta<R> meta;
        private Consumer<List<DecodedResource<R>>> onInitialResources = l -> {
        };
        private Consumer<DecodedResource<R>> onResourceAdded = r -> {
        };
        private Consumer<ModifiedResource<R>> onResourceUpdated = r -> {
        };
        private Consumer<DecodedResource<R>> onResourceRemoved = r -> {
        };
        private Consumer<List<DecodedResource<R>>> onResourcesUpdated = l -> {
        };
        private boolean caseSensitive = true;
        private Predicate<DecodedResource<R>> filter = DecodedResource::enabled;

        public Builder(@NonNull ResourceTypeMeta<R> meta) {
            this.meta = meta;
        }

        public Builder<R> context(GatewayContext context) {
            return configurationManager(context.getConfigurationManager())
                .redundancyManager(context.getRedundancyManager());
        }

        public Builder<R> configurationManager(ConfigurationManager manager) {
            configManager = manager;
            return this;
        }

        public Builder<R> redundancyManager(RedundancyManager redundancyManager) {
            this.redundancyManager = redundancyManager;
            return this;
        }

        public Builder<R> caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public Builder<R> filter(@NonNull Predicate<DecodedResource<R>> filter) {
            this.filter = filter;
            return this;
        }

        public Builder<R> onInitialResources(Consumer<List<DecodedResource<R>>> onStartup) {
            this.onInitialResources = onStartup;
            return this;
        }

        public Builder<R> onResourceAdded(Consumer<DecodedResource<R>> onResourceAdded) {
            this.onResourceAdded = onResourceAdded;
            return this;
        }

        public Builder<R> onResourceUpdated(Consumer<ModifiedResource<R>> onResourceUpdated) {
            this.onResourceUpdated = onResourceUpdated;
            return this;
        }

        public Builder<R> onResourceRemoved(Consumer<DecodedResource<R>> onResourceRemoved) {
            this.onResourceRemoved = onResourceRemoved;
            return this;
        }

        public Builder<R> onResourcesUpdated(Consumer<List<DecodedResource<R>>> onResourcesUpdated) {
            this.onResourcesUpdated = onResourcesUpdated;
            return this;
        }

        /**
         * Registers one consumer both for the initial load and for every completed change batch,
         * each time passing the full current list.
         */
        public Builder<R> onInitialOrUpdate(Consumer<List<DecodedResource<R>>> onChange) {
            return onInitialResources(onChange).onResourcesUpdated(onChange);
        }

        /**
         * The redundancy manager may be left unset, in which case the role never changes from
         * Independent. The configuration manager must be set.
         */
        public NamedResourceHandler<R> build() {
            Preconditions.checkNotNull(configManager, "Configuration manager must be set");

            return new NamedResourceHandler<>(configManager, redundancyManager, meta) {

                @Override
                protected boolean filter(DecodedResource<R> resource) {
                    return Builder.this.filter.test(resource);
                }

                @Override
                protected boolean isCaseSensitive() {
                    return Builder.this.caseSensitive;
                }

                @Override
                protected void onInitialResources(List<DecodedResource<R>> decodedResources) {
                    Builder.this.onInitialResources.accept(decodedResources);
                }

                @Override
                protected void onResourcesUpdated(List<DecodedResource<R>> decodedResources) {
                    Builder.this.onResourcesUpdated.accept(decodedResources);
                }

                @Override
                protected void onResourceAdded(DecodedResource<R> newResource) {
                    Builder.this.onResourceAdded.accept(newResource);
                }

                @Override
                protected void onResourceUpdated(ModifiedResource<R> modifiedResource) {
                    Builder.this.onResourceUpdated.accept(modifiedResource);
                }

                @Override
                protected void onResourceRemoved(DecodedResource<R> removedResource) {
                    Builder.this.onResourceRemoved.accept(removedResource);
                }

            };
        }

    }

}
