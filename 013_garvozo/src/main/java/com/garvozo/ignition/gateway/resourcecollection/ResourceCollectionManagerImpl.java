package com.garvozo.ignition.gateway.resourcecollection;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.io.InsecureRecursiveDeleteException;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.garvozo.ignition.common.SystemProp;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.LockAcquisitionTimeoutException;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionImmutableException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.util.CloseableReentrantReadWriteLock;
import com.garvozo.ignition.common.util.CloseableReentrantReadWriteLock.CloseableLock;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.gan.WSChannelSettingsResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTypePartition.ApplyResult;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTypePartition.DigestCleanupInfo;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTypePartition.UpsertResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Contains the in-memory data store and disk I/O strategy for Resource Collections based on
 * the file-backed resource store.
 *
 * This class handles on-disk scans, live in-memory updates of content and notification events.
 *
 * <h1>Notes on Locking</h1>
 * Two locks are used: a scan lock and a push lock. Both are provided by the {@link ResourceTreeFileWatcher}.
 *
 * <h1>Extending this Class</h1>
 *
 * Subclasses that need a custom format or special file handling can do the following:
 *
 * <ol>
 *     <li>
 *         Override {@link #getResources(ResourceCollectionFileTree, String)} to provide a special implementation
 *         for loading resources from disk.
 *     </li>
 *     <li>
 *         If needed, you can still use the main implementation of
 *         {@link #pull(List, ResourceFilter, Function, Function, BiFunction) pull} by supplying custom operation
 *         implementations or simply provide your own {@link ResourceCollectionManager#pull(List, ResourceFilter)}.
 *     </li>
 * </ol>
 */
public class ResourceCollectionManagerImpl extends AbstractLifecycle implements ResourceCollectionManager {
    private final LoggerEx logger = LoggerEx.newBuilder().build("gateway." + getClass().getSimpleName());

    // MDC key under which the collection name is logged.
    static final String mdcCollectionNameKey = "collection";

    private final Encoder encoder;

    /* Fetch this value once. */
    static final boolean STREAMING_ENABLED =
        SystemProps.RESOURCE_STREAMING_ENABLED.getValue();

    private final List<ResourceCollectionListener> listeners = new CopyOnWriteArrayList<>();

    // mapping between resource collection name keys and their manifest files
    // ConcurrentHashMap provides weakly consistent iterators, which works fine here
    private volatile Map<String, ResourceCollectionManifest> manifestMap = Maps.newConcurrentMap();

    /**
     * The in-memory data store for resources, partitioned by {@link ResourceType}.
     */
    private final Map<ResourceType, ResourceTypePartition> partitions = new ConcurrentHashMap<>();

    /**
     * The notification queue is used to:
     * <ol>
     *     <li>Preserve event ordering: events are always submitted in order, from within locks</li>
     *     <li>Avoid notifying with locks held (prevent deadlocks)</li>
     * </ol>
     * Any notification should be submitted to this queue.
     */
    private final ExecutionQueue notificationQueue;

    // timers for various operations
    protected final Timer notificationTimer = new Timer();
    protected final Timer pushTimer = new Timer();

    private final ResourceTreeFileWatcher.ChangeListener fileTreeChangeListener;
    private final String metricsCategory;
    private final Path rootDir;
    private final boolean checkCaseConflicts;
    private final ResourceTreeFileWatcher resourceTreeFileWatcher;

    private final Supplier<@Nullable AuditManager> getAuditManager;

    private final RedundancyManager redundancyManager;

    private final MetricRegistry metricRegistry;

    private final DigestFileStore digestFileStore;

    // Set while a forced push is in progress.
    protected final AtomicReference<Boolean> forcePush = new AtomicReference<>(false);

    protected final Counter pushesInProgress = new Counter();

    /**
     * @param rootDir the directory to scan; must be absolute
     * @param metricsCategory identifies the category for local metrics
     * @param checkCaseConflicts whether case-conflict checking should be applied
     */
    public ResourceCollectionManagerImpl(
        String metricsCategory,
        Path rootDir,
        boolean checkCaseConflicts,
        ResourceTreeFileWatcher resourceTreeFileWatcher, 
        Encoder encoder,
        Supplier<@Nullable AuditManager> getAuditManager,
        Executor executor,
        RedundancyManager redundancyManager,
        MetricRegistry metricRegistry
    ) {

        // Relative roots are rejected because collection paths resolve against this directory.
        Preconditions.checkArgument(rootDir.isAbsolute(), "root collections dir '%s' is not absolute", rootDir);

        this.metricsCategory = metricsCategory;
        this.rootDir = rootDir;
        this.checkCaseConflicts = checkCaseConflicts;
        this.resourceTreeFileWatcher = resourceTreeFileWatcher;
        this.encoder = encoder;
        this.getAuditManager = getAuditManager;
        notificationQueue = new ExecutionQueue(executor, this::wrapNotificationTask);
        fileTreeChangeListener = this::onFileTreeChange;
        this.redundancyManager = redundancyManager;
        this.metricRegistry = metricRegistry;
        this.digestFileStore = new DigestFileStore(rootDir.resolve(".resources"));
    }

    // Test-specific constructor
    ResourceCollectionManagerImpl() {
        this.metricsCategory = "test";
        this.rootDir = null;
        this.resourceTreeFileWatcher = null;
        this.encoder = null;
        this.getAuditManager = null;
        this.notificationQueue = null;
        this.fileTreeChangeListener = null;
        this.redundancyManager = null;
        this.metricRegistry = null;
        this.digestFileStore = null;
        this.checkCaseConflicts = true;
    }

    /**
     * Wrap a task from the {@link #notificationQueue} in a timer.
     */
    private Runnable wrapNotificationTask(Runnable task) {
        return () -> {
            try (Timer.Context ignored = notificationTimer.time()) {
                task.run();
            }
        };
    }

    protected int getNotificationQueueLength() {
        return notificationQueue.getSize();
    }

    protected long getResourceCount() {
        return partitions.values().stream().mapToLong(ResourceTypePartition::getResourceCount).sum();
    }

    /**
     * Resolve the root data directory for a resource collection implementation.
     * Checks the designated system property for a custom directory path, falling
     * back to the default system data directory subfolder.
     *
     * @param context gateway context, for determining the default directory path
     * @param customDirPathProp name of the system property that may specify a custom directory path
     * @param defaultDirName directory name to use if no custom path is specified
     * @param logger logger for status reporting
     * @return path to the root data directory
     */
    public static Path resolveRootDir(GatewayContext context, SystemProp<String> customDirPathProp, String defaultDirName, Logger logger) {
        String customPath = customDirPathProp.getValueOrNull();

        if (customPath != null) {
            Path customDir = Path.of(customPath);
            if (Files.exists(customDir) && Files.isDirectory(customDir)) {
                logger.debug("Using custom {} dir: {}", defaultDirName, customDir);
                return customDir.toAbsolutePath();
            } else {
                logger.warn("Not a directory: {}, using default {} dir", customDir, defaultDirName);
            }
        }

        return context.getSystemManager().getDataDir().toPath().resolve(defaultDirName).toAbsolutePath();
    }

    /**
     * Includes an intermediate step between plain construction and fully-configured startup.
     * Applies filesystem metadata synchronously.
     * <b>Note:</b> This will <em>not</em> register for file tree change notifications.
     */
    public void setup() {
        // The digest store is prepared before the initial scan, which rebuilds its reference
        // cache.
        digestFileStore.setup();

        // Prepare our file tree and perform an initial scan.
        // Deliver the resulting collections to the partition map.
        onFileTreeChange(null, resourceTreeFileWatcher.startup());
    }

    /**
     * Lifecycle callback - called on startup.
     */
    protected void onStartup() {
        resourceTreeFileWatcher.addChangeListener(fileTreeChangeListener);
    }

    /**
     * Lifecycle callback - cleanup resources on shutdown.
     */
    @SuppressWarnings("RedundantThrows")
    protected void onShutdown() {
        resourceTreeFileWatcher.removeChangeListener(fileTreeChangeListener);
        // The listener is removed before the watcher shuts down, so no late scan callback reaches
        // this manager.
        resourceTreeFileWatcher.shutdown();
        listeners.clear();
    }

    @Override
    public void addListener(ResourceCollectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ResourceCollectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Obtains or creates a {@link ResourceTypePartition} for the given resource type.
     * <em>Partitions are never removed from the map.</em>
     *
     * @return a partition for the resource type
     */
    protected ResourceTypePartition getPartition(ResourceType resourceType) {
        return partitions.computeIfAbsent(resourceType, type ->
            new ResourceTypePartition(metricsCategory, type, rootDir, encoder, digestFileStore, metricRegistry, checkCaseConflicts));
    }

    /**
     * Replace the contents of this store's in-memory collection with the supplied resources.
     *
     * @param resourcesByType map of resources, by resource type
     */
    @GuardedBy("acquireScanLock()")
    protected void populatePartitionsFromGroupedResources(Map<ResourceType, Table<String, ResourceId, Resource>> resourcesByType) {
        for (Map.Entry<ResourceType, Table<String, ResourceId, Resource>> entry : resourcesByType.entrySet()) {
            ResourceType type = entry.getKey();
            getPartition(type).replaceAll(entry.getValue());
        }

        // replace with empty map for all partitions where resources were not provided
        for (ResourceTypePartition partition : partitions.values()) {
            if (!resourcesByType.containsKey(partition.getResourceType())) {
                partition.replaceAll(HashBasedTable.create());
            }
        }
    }

    /**
     * Tells the manager whether we can load the given collection at the moment. Useful for implementations
     * that need to defer loading until later on in the startup process, or load specific collections conditionally.
     *
     * @param name the name of a resource collection
     * @return true if ready to load the given collection
     */
    protected boolean canLoadCollection(String name) {
        return true;
    }

    /**
     * Removes a collection and all its descendant resources from all partitions in
     * this store's in-memory collection. To be called when a collection is deleted
     * and its disk state has been removed.
     *
     * @param collectionName the collection to be cleared
     */
    private List<Resource> clearCollectionFromPartitions(String collectionName) {
        List<Resource> cleared = new ArrayList<>();
        for (ResourceTypePartition partition : partitions.values()) {
            cleared.addAll(partition.clearCollection(collectionName));
        }
        return cleared;
    }

    private Map<ResourceId, Resource> getAllResourcesForCollection(String collectionName) {
        Map<ResourceId, Resource> result = new HashMap<>();
        for (ResourceTypePartition partition : partitions.values()) {
            result.putAll(partition.getCollectionRow(collectionName));
        }
        return result;
    }

    private @Nullable Resource getResourceFromPartitions(String collectionName, ResourceId resourceId) {
        return getPartition(resourceId.getResourceType())
            .getResource(collectionName, resourceId).orElse(null);
    }

    // Resource retrieval

    /**
     * Get a resource from a partition. <b><em>No lock protection!</em></b>
     */
    @Override
    public Optional<Resource> getResource(String collectionName, ResourcePath resourcePath) {
        Preconditions.checkNotNull(collectionName, "collection name must not be null");
        Preconditions.checkNotNull(resourcePath, "resource path must not be null");

        // Returns empty for collections not yet ready, even if their resources are already in a
        // partition.
        if (!canLoadCollection(collectionName)) {
            // collection is loadable but has not been loaded yet
            return Optional.empty();
        }

        return getPartition(resourcePath.getResourceType())
            .getResource(collectionName, resourcePath);
    }

    @Override
    public Set<String> getDefiningCollectionNames(ResourcePath resourcePath) {
        Preconditions.checkNotNull(resourcePath, "resource path must not be null");

        ResourceTypePartition partition = getPartition(resourcePath.getResourceType());
        // getPartition may create an empty partition for an unknown type as a side effect.
        return manifestMap.keySet().stream()
            .filter(this::canLoadCollection)
            .filter(collectionName ->
                partition.contains(collectionName, new ResourceId(collectionName, resourcePath)))
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Snapshot retrieval of all resources in the collection and its inherited parents across all partitions.
     *
     * @param name the name of the collection to find
     * @param resourceFilter a filter constraining what resources should be retrieved
     * @return an {@link Optional} containing a {@link RuntimeResourceCollection}, with a complete copy
     *         of all the resources and their metadata. Returns an empty {@link Optional} if no collection
     *         of the supplied name exists.
     */
    @Override
    public Optional<RuntimeResourceCollection> find(@NonNull String name, ResourceFilter resourceFilter) {
        Preconditions.checkNotNull(name, "name must not be null");

        if (!canLoadCollection(name)) {
            // Collection is loadable but has not yet been loaded.
            return Optional.empty();
        }

        // One read of the volatile field, so the whole walk sees a single consistent set of
        // manifests even if a scan swaps the map.
        Map<String, ResourceCollectionManifest> manifestSnapshot = manifestMap;

        ResourceCollectionManifest resourceCollectionManifest = manifestSnapshot.get(name);
        if (resourceCollectionManifest == null) {
            // Apparently, there is no collection with the given name.
            return Optional.empty();
        }

        // Phase 1: walk up the hierarchy, populating a list of parents from nearest to farthest
        Map<String, NamedManifest> parents = new LinkedHashMap<>();

        // Parents are walked nearest first. An empty or null parent name ends the walk, and a
        // missing parent ends it quietly.
        String parentName = resourceCollectionManifest.parent();
        while (StringUtils.isNotEmpty(parentName)) {
            ResourceCollectionManifest parentManifest = manifestSnapshot.get(parentName);
            if (parentManifest == null) {
                // Parent is not found.
                parentName = null;
                continue;
            }
            // A parent that is not inheritable, that names the collection itself, or that was
            // already visited is treated as an invalid hierarchy. This stops cycles such as A -> B
            // -> A.
            if (parentManifest.inheritable() && !parentName.equals(name) && !parents.containsKey(parentName)) {
                NamedManifest parentNamedManifest = new NamedManifest(parentName, parentManifest);
                parents.put(parentName, parentNamedManifest);
                parentName = parentManifest.parent();
            } else {
                // The hierarchy is invalid; log it and stop walking up.
                List<String> hierarchy = new ArrayList<>();
                hierarchy.add(name);
                hierarchy.addAll(parents.keySet());
                hierarchy.add(parentName);
                String message = Joiner.on(" -> ").join(hierarchy);
                logger.warnf("Invalid hierarchy: %s", message);
                break;
            }
        }

        // Phase 2: collect the resources of the collection and its parents, farthest parent first,
        // so that nearer collections override inherited resources.
        List<String> collectionNames = new ArrayList<>(parents.size() + 1);
        collectionNames.add(name);
        collectionNames.addAll(parents.keySet());

        // Use a single map to collect resources keyed by their IDs
        Map<ResourceId, Resource> resourceMap = new HashMap<>();

        for (ResourceTypePartition partition : getPartitionsForFilter(resourceFilter)) {
            Map<String, List<Resource>> resourcesByCollection = partition.getResourcesForCollections(collectionNames, resourceFilter);
            // Iterates from farthest parent to the collection itself. With names [A, B, C], C is
            // put first and A last, so A's resource wins for a shared id.
            for (int i = collectionNames.size() - 1; i >= 0; i--) {
                // each pass overrides the resources of the collections farther up the hierarchy
                String collectionName = collectionNames.get(i);
                List<Resource> resources = resourcesByCollection.get(collectionName);
                if (resources != null) {
                    for (Resource r : resources) {
                        resourceMap.put(r.getResourceId(), r);
                    }
                }
            }
        }

        List<NamedManifest> manifestHierarchy = new ArrayList<>(parents.size() + 1);
        manifestHierarchy.add(new NamedManifest(name, resourceCollectionManifest));
        manifestHierarchy.addAll(parents.values());

        return Optional.of(new RuntimeResourceCollection(manifestHierarchy, resourceMap));
    }

    @Override
    public Map<String, ResourceCollectionManifest> getManifests() {
        // Return a copy of the map.
        return Map.copyOf(manifestMap);
    }

    @Override
    public List<String> getNames() {
        return new ArrayList<>(manifestMap.keySet());
    }

    @Override
    public void create(String name, ResourceCollectionManifest manifest, List<Resource> resources)
        throws IllegalArgumentException, IOException, NameInUseException {
        // only keep resources that belong to this collection
        List<Resource> filteredResources = resources.stream()
            .filter(it -> Objects.equals(name, it.getCollectionName()))
            .toList();

        try (CloseableLock ignored = acquirePushLock()) {
            // reserve the name
            if (manifestMap.putIfAbsent(name, manifest) != null) {
                throw new NameInUseException(name);
            }

            try {
                Path collectionDirPath = getCollectionDir(name);
                createManifestFile(collectionDirPath, manifest);

                // Track replaced resources - they may have had orphaned disk objects.
                Map<ResourceId, Resource> oldResources = new HashMap<>();

                for (Resource resource : filteredResources) {
                    ResourceType type = resource.getResourceType();
                    UpsertResult upsertResult = getPartition(type).upsertResource(name, collectionDirPath, resource, null);

                    // Parent folders created during the upsert are added to their partitions after
                    // the resource itself.
                    for (Resource folder : upsertResult.pendingParentFolders()) {
                        addParentFolderToPartition(name, folder);
                    }

                    if (upsertResult.oldResource() != null) {
                        oldResources.put(upsertResult.oldResource().getResourceId(), upsertResult.oldResource());
                    }
                }

                // Capture the disk token so we can check if we're in the same state later.
                DigestFileStore.StateToken capturedToken = digestFileStore.getStateToken();

                // Once the notification about this collection has completed,
                // clean up digests that are no longer used.
                fireCollectionChanged(ResourceCollectionChangeEvent.added(name)).whenComplete((v, e) -> {
                    try(CloseableLock ignored2 = acquirePushLock()) {
                        // Removes digests of resources replaced during creation only if the digest
                        // store has not changed since this create finished.
                        if (digestFileStore.getStateToken() == capturedToken) {
                            oldResources.forEach(digestFileStore::remove);
                        }
                    }
                });
            } catch (Exception e) {
                // undo the name reservation made above
                manifestMap.remove(name);
                throw e;
            }
        }
    }

    @Override
    public void createOrReplace(String name, ResourceCollectionManifest manifest, List<Resource> resources)
        throws IllegalArgumentException, IOException, ResourceCollectionImmutableException {
        try (CloseableLock ignored = acquirePushLock()) {
            Map<String, ResourceCollectionManifest> manifestSnapshot = manifestMap;
            ResourceCollectionManifest existingManifest = manifestSnapshot.get(name);

            if (existingManifest != null) {
                // An existing immutable collection cannot be replaced. A new collection is not
                // checked for mutability.
                if (!isMutable(name)) {
                    throw new ResourceCollectionImmutableException(name);
                }

                // Replacing the collection.
                // Comb over the existing resources and compare them against the replacements.
                logger.tracef("createOrReplace replacing resource collection \"%s\"", name);
                List<ChangeOperation> changeOperations = new ArrayList<>();

                // Create a set for easy checking against the new Resources.
                Set<ResourceId> newResourceIds =
                    resources.stream().map(Resource::getResourceId).collect(Collectors.toSet());

                // Iterate over the existing Resources, removing those which are no longer needed.
                Map<ResourceId, Resource> existingResources = getAllResourcesForCollection(name);
                for (Map.Entry<ResourceId, Resource> existingResource : existingResources.entrySet()) {
                    ResourceId existingResourceId = existingResource.getKey();

                    if (!newResourceIds.contains(existingResourceId)) {
                        logger.tracef("createOrReplace removing %s", existingResourceId);
                        Resource resource = existingResource.getValue();
                        changeOperations.add(ChangeOperation.newDeleteOp(resource.getResourceSignature()));
                    }
                }

                // Walk the Resources in the replacements; ignoring those which haven't changed.
                for (Resource resource : resources) {
                    Resource existingResource = getResourceFromPartitions(name, resource.getResourceId());
                    if (existingResource == null) {
                        logger.tracef("createOrReplace creating %s", resource.getResourceId());
                        changeOperations.add(ChangeOperation.newCreateOp(resource));
                    } else if (existingResource.isFolder() && resource.isFolder()) {
                        logger.tracef("createOrReplace ignoring modify of folder %s", resource.getResourceId());
                    } else if (existingResource.getResourceSignature().equals(resource.getResourceSignature())) {
                        logger.tracef("createOrReplace ignoring modify of unchanged resource %s", resource.getResourceId());
                    } else {
                        logger.tracef("createOrReplace modifying %s", resource.getResourceId());
                        changeOperations.add(ChangeOperation.newModifyOp(resource, existingResource.getResourceSignature()));
                    }
                }

                // Always include the proposed manifest
                changeOperations.add(ChangeOperation.newManifestChangeOp(name, manifest, existingManifest.hashCode()));

                // Sort the operations into application order.
                changeOperations.sort(ChangeOperation.CHANGE_SORT);

                try {
                    // Runs while this method still holds the push lock. The lock is taken again by
                    // the same thread, which relies on it being reentrant.
                    push(changeOperations);
                } catch (PushException e) {
                    throw new IllegalStateException("collection: " + name);
                }
            } else {
                // Creating a new collection.
                logger.tracef("createOrReplace creating resource collection \"%s\"", name);
                try {
                    // The push lock is still held, so no other writer can take the name between
                    // the check and create.
                    create(name, manifest, resources);
                } catch (NameInUseException e) {
                    throw new IllegalStateException("collection: " + name);
                }
            }
        }
    }

    @Override
    public void delete(String name)
        throws IOException, ResourceCollectionNotFoundException, ResourceCollectionImmutableException {

        // Mutability is checked before the lock, so a missing collection that is immutable reports
        // immutability, not not-found.
        if (!isMutable(name)) {
            throw new ResourceCollectionImmutableException(name);
        }

        try (CloseableLock ignored = acquirePushLock()) {
            // The manifest is removed first so readers stop seeing the collection before its files
            // go.
            ResourceCollectionManifest removed = manifestMap.remove(name);
            if (removed == null) {
                throw new ResourceCollectionNotFoundException(name);
            }

            try {
                Path collectionDir = getCollectionDir(name);
                // Disk deletion comes before the in-memory clear. If it fails, the partitions
                // still hold the resources and the manifest is put back.
                deleteRecursively(collectionDir, true);

                // update the in memory tree
                List<Resource> deletedResources = clearCollectionFromPartitions(name);

                // Once the notification about this deletion has completed, clean up
                // digests of the deleted resources.
                DigestFileStore.StateToken capturedToken = digestFileStore.getStateToken();
                fireCollectionChanged(ResourceCollectionChangeEvent.deleted(name)).whenComplete((v, e) -> {
                    try(CloseableLock ignored2 = acquirePushLock()) {
                        // Skips cleanup if another push or scan changed the digest store after
                        // this delete.
                        if (digestFileStore.getStateToken() == capturedToken) {
                            for (Resource resource : deletedResources) {
                                digestFileStore.remove(resource.getResourceId(), resource);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // N.B. This restores the manifest, but is ultimately optimistic.
                manifestMap.put(name, removed);
                throw e;
            }
        }
    }

    @Override
    public void export(String name, OutputStream destination)
        throws IOException, ResourceCollectionNotFoundException, ResourceCollectionImmutableException {

        ResourceCollectionManifest manifest = manifestMap.get(name);
        if (manifest == null) {
            throw new ResourceCollectionNotFoundException("collection not found: " + name);
        }

        // Existence is checked first, so a missing collection reports not-found even if it is
        // immutable.
        if (!isMutable(name)) {
            throw new ResourceCollectionImmutableException(name);
        }

        List<Resource> resources = new ArrayList<>(getAllResourcesForCollection(name).values());
        ProjectFileUtil.exportToZip(manifest, resources, destination, encoder);
    }

    /**
     * Used to disable relevant resources existing in resource collections from prior to a restoration from backup.
     * <p>
     * Note: this default implementation is wasteful in its interactions with the resource system, and may be
     * overridden by resource managers to expose a more tailored implementation.
     */
    protected void disableNonExemptResources(Set<String> collections) throws IOException {
        try (CloseableLock ignored = acquirePushLock()) {
            for (String collectionName : collections) {
                if (!isMutable(collectionName)) {
                    logger.debugf("Skipping disabling of resources in immutable collection: %s", collectionName);
                    continue;
                }

                List<Resource> originals = new ArrayList<>(getAllResourcesForCollection(collectionName).values());
                ResourceCollectionManifest manifest = manifestMap.get(collectionName);

                List<Resource> copies = new ArrayList<>(originals.size());

                for (Resource resource : originals) {
                    ResourceId resourceId = resource.getResourceId();

                    boolean isExempt = isRestoreDisabledExempt(resource);

                    if (isExempt) {
                        logger.debugf("['%s'] Skipping disabling of resource: %s", collectionName, resourceId);
                        copies.add(resource);
                    } else {
                        logger.debugf("['%s'] Disabling resource: %s", collectionName, resourceId);
                        copies.add(resource.copy(builder -> builder.putAttribute("enabled", false)));
                    }
                }

                try {
                    // Called while holding the push lock. The reentrant lock lets createOrReplace
                    // take it again on this thread.
                    createOrReplace(collectionName, manifest, copies);
                } catch (ResourceCollectionImmutableException ignore) {
                    // skip write pass for immutable collections
                }
            }
        }
    }

    /**
     * Used during {@link #disableNonExemptResources(Set)} to determine whether a resource should
     * be exempted from being {@code "enabled = false"}.
     *
     * @param resource the resource being evaluated
     * @return true if the resource should not be disabled
     */
    protected boolean isRestoreDisabledExempt(Resource resource) {
        return false;
    }

    /**
     * Whether pushes to the given resource collection are allowed.
     *
     * @return true if the resource collection resources may be modified
     */
    protected boolean canPush(String resourceCollection) {
        return isMutable(resourceCollection);
    }

    /**
     * Validates a list of {@link ChangeOperation}s. Uses the supplied {@link ChangeOperationValidationHandler} to
     * indicate to the handler which changes are valid and which are not.
     *
     * <b>Note:</b> Resource changes to collections rejected by {@link #canPush} are invalid on the master. On a
     * non-master they are reported as invalid for the current mode, except for WS channel settings resources,
     * which are neither accepted nor rejected.
     *
     * @param changes the list of changes to validate
     * @param handler a change validation handler which will receive feedback on validation status
     */
    private void validateChangeOperations(List<ChangeOperation> changes, ChangeOperationValidationHandler handler) {
        // caching these to enforce consistency
        Map<String, Boolean> pushLegality = new HashMap<>();

        changes.stream()
            .map(ChangeOperation::getResourceCollectionName)
            .distinct()
            .forEach(collection -> pushLegality.put(collection, canPush(collection)));

        for (ChangeOperation op : changes) {
            // if the specific handler does not wish to proceed we need to bail out immediately

            if(!handler.continueProcessing()) {
                break;
            }
             
            String collectionName = op.getResourceCollectionName();

            if (op instanceof ChangeOperation.ResourceChangeOperation resourceOp) {
                // ops for collections that cannot be pushed to
                if (!Optional.ofNullable(pushLegality.get(collectionName)).orElse(false)) {
                    // On a non-master, a rejected op is reported as invalid for the mode. WS
                    // channel settings ops get no verdict at all from this validator.
                    if (redundancyManager.isMaster()) {
                        handler.invalid(op, "Cannot push to resource collection: " + collectionName);
                    } else if (!WSChannelSettingsResource.RESOURCE_TYPE.equals(resourceOp.getResourceId().getResourceType())){
                        handler.invalidMode(op);
                    }
                } else {
                    handler.valid(op);
                }
            } else if (op instanceof ChangeOperation.ManifestChangeOperation manifestOp) {
                int baseHashCode = manifestOp.getBaseHashCode();

                ResourceCollectionManifest existingManifest = manifestMap.get(collectionName);
                if (existingManifest == null) {
                    handler.invalid(op, "Manifest change op for unknown collection: " + collectionName);
                } else if (baseHashCode != existingManifest.hashCode()) {
                    handler.invalid(op, "Manifest change op for resource collection '%s' did not match: %s vs %s"
                        .formatted(collectionName, baseHashCode, existingManifest.hashCode()));
                } else {
                    handler.valid(op);
                }
            } else {
                // Any op type other than resource or manifest aborts validation with an unchecked
                // exception.
                throw new RuntimeException("ChangeOperation not handled: " + op.getOperationType());
            }

        }
    }

    protected boolean isInCaseConflictIndex(ResourceId id) {
        return getPartition(id.getResourceType()).isInCaseConflictIndex(id);
    }

    protected int getCaseConflictIndexSize() {
        return partitions.values().stream().mapToInt(ResourceTypePartition::getCaseConflictIndexSize).sum();
    }

    /**
     * Apply a set of {@link ChangeOperation}s aimed at this store's resource collection files.
     * Do NOT call directly outside push() or tests! These assume that locks are
     * handled and they won't check anything for you.
     *
     * @param changeOperations the changes to apply
     * @param handler handler to record changes in
     * @return list of digest cleanup information that should be processed after notifications complete
     */
    private List<DigestCleanupInfo> applyChangeOperations(
        List<ChangeOperation> changeOperations,
        ChangeOperationValidationHandler handler
    ) {
        // Sort using the standard change ordering, then fix the ordering for renames.
        List<ChangeOperation> sortedOps = changeOperations.stream()
            .sorted(ChangeOperation.CHANGE_SORT)
            .toList();

        // Creates whose folder path matches a delete, ignoring case, are moved after all other
        // ops. A rename to a different case can then delete the old path before the new one is
        // created, which a case-insensitive file system needs.
        sortedOps = resortForRenames(sortedOps);

        // Separate manifest changes: these are applied after all resource changes.
        List<ChangeOperation.ManifestChangeOperation> manifestOps = new ArrayList<>();

        // Group resource operations by (collection, resource type) for batch processing.
        Map<String, Map<ResourceType, List<ChangeOperation>>> byCollectionAndType = new LinkedHashMap<>();

        // Sort the operations out by group.
        for (ChangeOperation op : sortedOps) {
            // Manifest ops are collected here and applied only after every resource op has run.
            if (op instanceof ChangeOperation.ManifestChangeOperation manifestOp) {
                manifestOps.add(manifestOp);
            } else if (op instanceof ChangeOperation.ResourceChangeOperation resourceOp) {
                String collectionName = op.getResourceCollectionName();
                ResourceType type = resourceOp.getResourceId().getResourceType();
                byCollectionAndType.computeIfAbsent(collectionName, k -> new LinkedHashMap<>())
                    .computeIfAbsent(type, k -> new ArrayList<>())
                    .add(op);
            }
        }

        // Track pending parent folders across all operations; they are added to their partitions at the end
        List<Resource> allPendingFolders = new ArrayList<>();
        // Collect digest cleanup info for deferred cleanup after notifications
        List<DigestCleanupInfo> allDigestCleanups = new ArrayList<>();

        // Process resource operations by collection, then by type.
        for (var collectionEntry : byCollectionAndType.entrySet()) {
            // if the specific handler does not wish to proceed we need to bail out immediately
            
            if(!handler.continueProcessing()){
                break;
            }
            
            String collectionName = collectionEntry.getKey();
            Path collectionPath = getCollectionDir(collectionName);

            for (var typeEntry : collectionEntry.getValue().entrySet()) {
                // if the specific handler does not wish to proceed we need to bail out immediately
                if(!handler.continueProcessing()){
                    break;
                }
                
                ResourceType type = typeEntry.getKey();
                List<ChangeOperation> ops = typeEntry.getValue();

                // Apply the batch of operations for this type
                ResourceTypePartition partition = getPartition(type);
                ApplyResult applyResult = partition.applyOperations(
                    collectionName, collectionPath, ops, handler
                );

                // Collect pending folders and digest cleanups from this batch
                allPendingFolders.addAll(applyResult.pendingParentFolders());
                allDigestCleanups.addAll(applyResult.digestCleanups());
            }
        }

        // Add pending parent folders to their partitions (after all tree operations complete)
        for (Resource pendingFolder : allPendingFolders) {
            addParentFolderToPartition(pendingFolder.getCollectionName(), pendingFolder);
        }

        // With resources handled, apply the manifest changes, if any.
        for (ChangeOperation.ManifestChangeOperation manifestOp : manifestOps) {
            String collectionName = manifestOp.getResourceCollectionName();
            ResourceCollectionManifest manifest = manifestOp.getManifest();
            // The in-memory manifest is updated before the file write. If the write fails it is
            // only logged, so memory and disk can then differ.
            manifestMap.put(collectionName, manifest);

            Path collectionDirPath = getCollectionDir(collectionName);
            overwriteManifestFile(collectionDirPath, manifest);
        }

        return allDigestCleanups;
    }

    /**
     * Add a newly-created parent folder resource to its partition.
     * Used after batch operations complete.
     */
    private void addParentFolderToPartition(String collectionName, Resource folderResource) {
        ResourceTypePartition partition = getPartition(folderResource.getResourceType());
        partition.insertResource(collectionName, folderResource.getResourceId(), folderResource);
    }

    /**
     * Fixes the operation ordering to account for possible renames: creates whose folder path
     * (ignoring case) matches a delete are moved to the end.
     */
    private static List<ChangeOperation> resortForRenames(List<ChangeOperation> operations) {
        // Paths are lowercased with Locale.ROOT so the case folding does not depend on the JVM
        // default locale.
        Set<String> deletePaths = operations.stream()
            .filter(op -> op.getOperationType() == ChangeOperation.OperationType.DELETE)
            .map(op -> ((ChangeOperation.DeleteResourceOperation) op).getResourceId().getFolderPath().toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());

        Map<Boolean, List<ChangeOperation>> partitioned = operations.stream()
            .collect(Collectors.partitioningBy(op ->
                op instanceof ChangeOperation.CreateResourceOperation createOp
                    && deletePaths.contains(createOp.getResourceId().getFolderPath().toLowerCase(Locale.ROOT))));

        List<ChangeOperation> filtered = new ArrayList<>(partitioned.get(false));
        // Both partitions keep their sorted order. Only the matching creates move to the end.
        filtered.addAll(partitioned.get(true));

        return filtered;
    }

    /**
     * Fires {@link ResourceCollectionChangeEvent}s for each affected collection in a group of changes.
     */
    private CompletableFuture<Void> fireCollectionChangedEvents(List<ChangeOperation> changeOperations, @Nullable Object contextObject) {
        List<ResourceCollectionChangeEvent> events = changeOperations.stream()
            .map(ChangeOperation::getResourceCollectionName)
            .distinct()
            .map(collectionName -> ResourceCollectionChangeEvent.updated(collectionName, contextObject))
            .toList();

        List<CompletableFuture<Void>> futures = new ArrayList<>(events.size());

        for (ResourceCollectionChangeEvent event : events) {
            futures.add(fireCollectionChanged(event));
        }

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    /**
     * Holds the push lock for the duration of the push.
     *
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> push(PushOperation operation) throws PushException {
        Long acquireTimeout = operation.getLockAcquisitionTimeout().orElse(null);

        List<ChangeOperation> changeOperations = operation.getChanges();

        // The counter is increased before the lock wait, so it also counts pushes still queued for
        // the lock. The finally block always decreases it by the same amount.
        pushesInProgress.inc(operation.getChanges().size());

        // A null timeout means wait without limit. Otherwise LockAcquisitionTimeoutException is
        // thrown, and the counter is still decreased in the finally block.
        try (CloseableLock ignored = acquirePushLockWithTimeout(acquireTimeout);
             Timer.Context ignoredTimer = pushTimer.time()) {

            logger.debugf("push(%d operations)", changeOperations.size());

            // Use the AtomicPushValidationHandler to ensure that all ChangeOperations are valid.
            ChangeOperationValidationHandler.AtomicPushValidationHandler handler =
                new ChangeOperationValidationHandler.AtomicPushValidationHandler();

            // Validate the change operations based on the state of our collection map.
            validateChangeOperations(changeOperations, handler);

            // Throw only if there is a validity problem.
            // Nothing has been applied yet, so we can throw safely.
            handler.throwIfInvalid();

            // Attempt to apply the changes to the collection map.
            List<DigestCleanupInfo> digestCleanups = applyChangeOperations(changeOperations, handler);

            // Throw if the operations failed.
            // Already applied operations are not reverted.
            handler.throwIfInvalid();

            // audit only valid operations
            List<ChangeOperation> successfulOps = handler.getSuccessfulChanges();
            List<Resource> successfulResources = handler.getSuccessfulResources();
            // Ops and resources are paired by index. Ops without a matching resource are not
            // audited.
            for (int i = 0; i < successfulOps.size(); i++) {
                if (i < successfulResources.size()) {
                    audit(successfulOps.get(i), successfulResources.get(i));
                }
            }

            // Capture the disk token so we can check if we're in the same state later.
            DigestFileStore.StateToken capturedToken = digestFileStore.getStateToken();

            // fire whole-collection notifications
            CompletableFuture<Void> notificationFuture = fireCollectionChangedEvents(changeOperations, operation.getContextObject().orElse(null));

            // If no other operations on this collection slipped in, clean up digest references after notifications.
            return notificationFuture.whenComplete(((result, error) -> {
                // Runs after listeners were notified, on whichever thread completes the
                // notification future, so it re-takes the push lock. A changed state token means
                // another push or scan touched the digest store in between, and the cleanup is
                // skipped rather than removing references that may now be live.
                try (CloseableLock ignored2 = acquirePushLock()) {
                    // Reference comparison, not equals: any new token means the digest store moved
                    // on since this push.
                    if (digestFileStore.getStateToken() == capturedToken) {
                        cleanupDigestReferences(digestCleanups);
                    }
                }
            }));
        } catch (InterruptedException e) {
            logger.warn("Push interrupted while waiting for push lock", e);
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } finally {
            pushesInProgress.dec(operation.getChanges().size());
        }
    }

    /**
     * @implNote We hold the push lock throughout the push in order to prevent the file watcher from executing and
     *      changing things.
     *
     * {@inheritDoc}
     */
    @Override
    public PartialPushResult pushPartial(PushOperation operation) {
        List<ChangeOperation> changeOperations = operation.getChanges();
        pushesInProgress.inc(changeOperations.size());

        // The push lock is held throughout so the file watcher cannot apply a scan in the middle
        // of this partial push.
        try (CloseableLock ignored = acquirePushLock();
             Timer.Context ignoredTimer = pushTimer.time()) {
            // Use the IndividualValidityHandler to ensure that only successfully applied
            // ChangeOperations result in modifying the in-memory hierarchy.
            ChangeOperationValidationHandler.IndividualValidityHandler handler =
                new ChangeOperationValidationHandler.IndividualValidityHandler();

            // Validate the change operations based on the state of our collection map.
            validateChangeOperations(changeOperations, handler);

            // Only the ops that passed validation are applied. The rest are reported back as
            // invalid changes.
            List<ChangeOperation> validChanges = handler.getValidChanges();
            logger.debugf("pushPartial(%d/%d operations)", validChanges.size(), changeOperations.size());

            // Attempt to apply the changes to the collection map.
            // Validity handler will track successful and unsuccessful ops.
            List<DigestCleanupInfo> digestCleanups = applyChangeOperations(validChanges, handler);

            // Audit only the change operations that were applied.
            List<ChangeOperation> successfulOps = handler.getSuccessfulChanges();
            List<Resource> successfulResources = handler.getSuccessfulResources();
            for (int i = 0; i < successfulOps.size(); i++) {
                if (i < successfulResources.size()) {
                    audit(successfulOps.get(i), successfulResources.get(i));
                }
            }

            // Capture the token so we can check if we're in the same state later.
            DigestFileStore.StateToken capturedToken = digestFileStore.getStateToken();
            // fire whole-collection notifications
            CompletableFuture<Void> notificationFuture =
                fireCollectionChangedEvents(changeOperations, operation.getContextObject().orElse(null));

            // If no other operations on this collection slipped in, clean up digest references after notifications.
            var futureWithCleanup = notificationFuture.whenComplete(((result, error) -> {
                // Same deferred digest cleanup as in push: done only after notifications, under
                // the push lock, and only if no other digest change slipped in.
                try (CloseableLock ignored2 = acquirePushLock()) {
                    if (digestFileStore.getStateToken() == capturedToken) {
                        cleanupDigestReferences(digestCleanups);
                    }
                }
            }));

            return new PartialPushResult(
                Collections.unmodifiableList(handler.getSuccessfulChanges()),
                Collections.unmodifiableList(handler.getInvalidChanges()),
                futureWithCleanup
            );
        } finally {
            pushesInProgress.dec((changeOperations.size()));
        }
    }

    @Override
    public PartialPushResult forcePushPartial(PushOperation operation) {
        try {
            // The flag is shared by the whole instance and is reset in finally. Two forced pushes
            // that overlap can clear each other's flag early.
            forcePush.set(true);

            return pushPartial(operation);
        } finally {
            forcePush.set(false);
        }
    }

    @Override
    public void forcePush(List<ChangeOperation> allChangeOps) throws PushException {

        try {
            forcePush.set(true);

            push(allChangeOps);
        } finally {
            forcePush.set(false);
        }
    }

    @Override
    public List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots)
        throws PullException {
        return pull(snapshots, ResourceFilter.ALL_RESOURCES);
    }

    @Override
    public List<ResourceCollectionDiff.AbsoluteDiff> pull(
        List<Snapshot> snapshots,
        ResourceFilter resourceFilter
    ) throws PullException {
        Function<String, ResourceCollectionManifest> getManifest = manifestMap::get;
        Function<ResourceId, Resource> getResource = id ->
            getResourceFromPartitions(id.getResourceCollectionName(), id);
        BiFunction<String, ResourceFilter, List<Resource>> getResources = (collection, filter) -> {
            List<Resource> allResources = new ArrayList<>();
            for (ResourceTypePartition partition : getPartitionsForFilter(filter)) {
                allResources.addAll(partition.getResources(collection, filter));
            }
            return allResources;
        };
        return pull(snapshots, resourceFilter, getManifest, getResource, getResources);
    }

    /**
     * Computes the differences between the supplied snapshots and the current state, using the
     * supplied accessors to read the current state.
     *
     * @param snapshots          the snapshots of the current tracked collections
     * @param resourceFilter     filter (exclude/include) for the resources that get diff checked
     * @param getManifest        returns the current manifest of a collection
     * @param getResource        returns the current resource for an id
     * @param getResources       returns the current resources of a collection matching a filter
     * @return list of diffs describing what has changed
     * @throws PullException if a snapshot's collection no longer exists
     */
    static List<ResourceCollectionDiff.AbsoluteDiff> pull(
        List<Snapshot> snapshots,
        ResourceFilter resourceFilter,
        Function<String, ResourceCollectionManifest> getManifest,
        Function<ResourceId, Resource> getResource,
        BiFunction<String, ResourceFilter, List<Resource>> getResources
    ) throws PullException {
        List<ResourceCollectionDiff.AbsoluteDiff> diffs = new ArrayList<>();

        for (Snapshot snapshot : snapshots) {
            List<ChangeOperation> changeOperations = new ArrayList<>();

            String collectionName = snapshot.getResourceCollectionName();
            ResourceCollectionManifest currentManifest = getManifest.apply(collectionName);

            // A snapshot for a collection that no longer exists fails the whole pull, not just
            // that entry.
            if (currentManifest == null) {
                // cannot find the collection, the snapshot is out of date or invalid
                throw new PullException("hierarchy change: '%s' does not exist".formatted(collectionName));
            }

            List<Resource> resources = getResources.apply(collectionName, resourceFilter);
            Set<ResourceSignature> currentSignatures = resources.stream()
                .map(Resource::getResourceSignature)
                .collect(Collectors.toSet());
            Set<ResourceSignature> snapshotSignatures = snapshot.getSignatures();

            // Index the signatures by resource id.
            Map<ResourceId, ResourceSignature> currentSignaturesById = new HashMap<>();
            // Signatures are keyed by id. If two signatures share an id, the later one wins.
            currentSignatures.forEach(rs -> currentSignaturesById.put(rs.resourceId(), rs));

            Map<ResourceId, ResourceSignature> snapshotSignaturesById = new HashMap<>();
            snapshotSignatures.forEach(rs -> snapshotSignaturesById.put(rs.resourceId(), rs));

            // Resources which are in the current state and not in the snapshot were created
            Set<ResourceId> created = Sets.difference(currentSignaturesById.keySet(), snapshotSignaturesById.keySet());
            created.stream()
                .map(getResource)
                .forEach(resource -> changeOperations.add(ChangeOperation.newCreateOp(resource)));

            // Resources which are in the snapshot and not in the current state were deleted
            Set<ResourceId> deleted = Sets.difference(snapshotSignaturesById.keySet(), currentSignaturesById.keySet());
            deleted.stream().forEach(id -> {
                ResourceSignature resourceSignature = snapshotSignaturesById.get(id);
                changeOperations.add(ChangeOperation.newDeleteOp(resourceSignature));
            });

            // IDs present on both sides, so we need to compare signatures for modification.
            Set<ResourceId> sharedIds = Sets.intersection(currentSignaturesById.keySet(), snapshotSignaturesById.keySet());
            sharedIds.stream().forEach(id -> {
                ResourceSignature currentSignature = currentSignaturesById.get(id);
                ResourceSignature snapshotSignature = snapshotSignaturesById.get(id);
                if (!Objects.equals(currentSignature, snapshotSignature)) {
                    Resource currentResource = getResource.apply(currentSignature.resourceId());
                    changeOperations.add(ChangeOperation.newModifyOp(currentResource, snapshotSignature));
                }
            });

            // record a manifest change, noting whether the parent changed
            ResourceCollectionManifest snapshotManifest = snapshot.getManifest();
            boolean hierarchyChanged = false;
            if (!currentManifest.equals(snapshotManifest)) {
                // The manifest op carries the current manifest and the snapshot's hash as its
                // base, so applying it elsewhere validates against the snapshot's manifest.
                hierarchyChanged = !Objects.equals(currentManifest.parent(), snapshotManifest.parent());
                changeOperations.add(ChangeOperation.newManifestChangeOp(collectionName, currentManifest, snapshotManifest.hashCode()));
            }

            diffs.add(ResourceCollectionDiff.newAbsoluteDiff(collectionName, changeOperations, hierarchyChanged));
        }

        return diffs;
    }

    /**
     * Inserts resources directly into the partitions. Note that insertions are shallow,
     * they don't add parent folders in the hierarchy.
     */
    protected void insertResources(List<Resource> resources) {
        try (CloseableLock ignored = acquirePushLock()) {
            for (Resource resource : resources) {
                String collectionName = resource.getCollectionName();
                ResourceId id = resource.getResourceId();
                ResourceType type = resource.getResourceType();

                Resource existingResource = getResourceFromPartitions(collectionName, id);
                // Any existing resource with the same id aborts the whole call. Resources inserted
                // before it stay in place and no event is fired.
                if (existingResource != null) {
                    throw new IllegalStateException("resource already exists: " + id);
                }

                ResourceTypePartition partition = getPartition(type);
                partition.insertResource(collectionName, id, resource);
            }

            // notify once for every modified collection
            resources.stream()
                .map(Resource::getCollectionName)
                .collect(Collectors.toSet())
                .forEach(collectionName -> fireCollectionChanged(ResourceCollectionChangeEvent.updated(collectionName)));
        }
    }

    /**
     * Returns the names of the collections in the given tree.
     */
    protected List<String> getCollectionNames(ResourceCollectionFileTree tree) {
        return tree.getCollectionNames();
    }

    /**
     * Override to implement functionality on resource processing.
     *
     * @param tree           the filesystem hierarchy
     * @param collectionName the name of the collection in the file system
     * @return the resources to process
     */
    protected List<Resource> getResources(ResourceCollectionFileTree tree, String collectionName) throws IOException {
        return tree.getResources(collectionName);
    }

    protected ResourceCollectionManifest getManifest(ResourceCollectionFileTree tree, String collectionName) {
        return tree.getManifest(collectionName);
    }

    /**
     * Triggers the {@link #onFileTreeChange} callback without actually performing a disk scan.
     */
    protected void reloadWithoutScan() {
        ResourceCollectionFileTree fileTree = resourceTreeFileWatcher.getFileTree();

        if (fileTree != null) {
            // Passing the same tree as old and new reprocesses it and notifies only for real
            // differences.
            onFileTreeChange(fileTree, fileTree);
        }
    }

    /**
     * Handle file tree changes on this store. Receives notification from {@link ResourceTreeFileWatcher} when the
     * directories it represents change.
     *
     * @param oldFileTree the old tree, or {@code null} on the initial load, in which case no notifications are sent
     * @param newFileTree the new tree, will be the new canonical source for this manager
     */
    private void onFileTreeChange(@Nullable ResourceCollectionFileTree oldFileTree, @NonNull ResourceCollectionFileTree newFileTree) {
        Map<String, ResourceCollectionManifest> newManifestMap = new ConcurrentHashMap<>();

        // capture the names and load the resources of the new tree
        List<String> newTreeCollections = getCollectionNames(newFileTree);
        Map<String, List<Resource>> newTreeResources = new HashMap<>();

        long resourceReadStart = System.nanoTime();
        // All disk reads happen before the scan lock is taken, which keeps the lock hold short.
        // Any IOException aborts the whole sync, so memory is never filled from a partial read.
        try {
            for (String newTreeCollection : newTreeCollections) {
                newTreeResources.put(newTreeCollection, getResources(newFileTree, newTreeCollection));
            }

        } catch (IOException e) {
            // Don't continue if we couldn't read fully from disk.
            logger.fatal("An error occurred while reading resources from disk. Disk-to-memory synchronization will not occur!", e);
            return;
        } finally {
            long resourceReadEnd = System.nanoTime();
            logger.debugf("Reading resources from disk took %d ms",
                TimeUnit.NANOSECONDS.toMillis(resourceReadEnd - resourceReadStart));
        }

        // Organize the resources by type, then collection.
        Map<ResourceType, Table<String, ResourceId, Resource>> resourcesByType = new HashMap<>();

        newTreeCollections.forEach(collection -> {
            List<Resource> resources = newTreeResources.get(collection);
            resources.forEach(resource -> {

                // Folders are never stamped. A non-folder whose recorded modification fails
                // verification was edited outside the gateway and is re-stamped as "external".
                if (!resource.isFolder() && LastModification.of(resource).isPresent() && !LastModification.verify(resource)) {
                    // the stored last modification doesn't verify, so mark it as an external change
                    resource = LastModification.update(resource, "external");
                    if (logger.isDebugEnabled()) {
                        String folderPath = resource.getResourcePath().getFolderPath();
                        if (Strings.isNullOrEmpty(folderPath)) {
                            folderPath = "singleton";
                        }
                        logger.debugf("Setting LastModification to \"external\" on %s/%s [%s]", 
                                      resource.getCollectionName(), folderPath, resource.getResourceType());
                    }
                }

                ResourceType type = resource.getResourceType();
                resourcesByType
                    .computeIfAbsent(type, k -> HashBasedTable.create())
                    .put(collection, resource.getResourceId(), resource);
            });

            newManifestMap.put(collection, getManifest(newFileTree, collection));
        });

        // Once data collection is complete we can acquire the scan lock and update the data store.
        try (CloseableLock ignored = acquireScanLock()) {
            // Capture old collections before swapping in the new manifestMap
            // so we can detect deleted and modified collections later.
            Map<String, ResourceCollectionManifest> oldManifestMap = manifestMap;
            Map<String, Map<ResourceId, Resource>> oldResourcesByCollection = new HashMap<>();
            for (String collection : oldManifestMap.keySet()) {
                oldResourcesByCollection.put(collection, getAllResourcesForCollection(collection));
            }

            // Swap in the new manifests and repopulate the partitions.
            manifestMap = newManifestMap;

            // Types missing from this scan have their partitions emptied, because partitions are
            // never removed from the map.
            populatePartitionsFromGroupedResources(resourcesByType);

            // Now that partitions are populated, rebuild the digest reference cache.
            digestFileStore.rebuildReferenceCache(resourcesByType.values().stream().flatMap(table -> table.values().stream()));

            // A null old tree means the initial load from setup(), which sends no notifications.
            if (oldFileTree != null) {
                ResourceTableDiff diff = compareResourceCollectionStates(oldManifestMap, oldResourcesByCollection, newManifestMap, resourcesByType);

                // The three groups are submitted as one task, so listeners always see deletions,
                // then additions, then updates, and see them after the lock is released.
                submitToQueue(
                    // notify for each deleted collection
                    () -> diff.deletedCollections.forEach(name ->
                        notifyCollectionChanged(ResourceCollectionChangeEvent.deleted(name))
                    ),
                    // notify for each added collection
                    () -> diff.addedCollections.forEach(name ->
                        notifyCollectionChanged(ResourceCollectionChangeEvent.added(name))
                    ),
                    // notify once for each updated collection
                    () -> diff.updatedCollections.forEach(name ->
                        notifyCollectionChanged(new ResourceCollectionChangeEvent(ResourceCollectionChangeEvent.ChangeType.UPDATED, name))
                    )
                );
            }
        }
    }

    /** Computes the changes between one resource collection state and another. */
    private ResourceTableDiff compareResourceCollectionStates(
        Map<String, ResourceCollectionManifest> oldManifestMap, Map<String, Map<ResourceId, Resource>> oldResourcesByCollection,
        Map<String, ResourceCollectionManifest> newManifestMap, Map<ResourceType, Table<String, ResourceId, Resource>> newResourcesByType
    ) {
        // Calculate set operations on the collections to find what's deleted and added.
        Set<String> oldCollections = oldManifestMap.keySet();
        Set<String> newCollections =  newManifestMap.keySet();

        List<String> deletedCollections = List.copyOf(Sets.difference(oldCollections, newCollections));
        List<String> addedCollections = List.copyOf(Sets.difference(newCollections, oldCollections));

        // Organize the new resources by collection for faster lookup.
        Map<String, Map<ResourceId, Resource>> newResourcesByCollection = new HashMap<>();
        for (Table<String, ResourceId, Resource> table : newResourcesByType.values()) {
            for (String collection : table.rowKeySet()) {
                newResourcesByCollection
                    .computeIfAbsent(collection, k -> new HashMap<>())
                    .putAll(table.row(collection));
            }
        }

        // Get intersection of old and new collections to find collections that may have changed.
        List<String> updatedCollections = Sets.intersection(oldCollections, newCollections).parallelStream()
            .filter(collection -> {
                // Check for changes in manifests first.
                ResourceCollectionManifest oldManifest = oldManifestMap.get(collection);
                ResourceCollectionManifest newManifest = newManifestMap.get(collection);

                // Get the old and new resources and compare them by value.
                Map<ResourceId, Resource> oldResources = oldResourcesByCollection.getOrDefault(collection, Map.of());
                Map<ResourceId, Resource> newResources = newResourcesByCollection.getOrDefault(collection, Map.of());

                // A collection counts as updated when its manifest or any resource differs by
                // value. A collection that only lost all its resources compares against an empty
                // map.
                return !Objects.equals(oldManifest, newManifest) ||
                    !Objects.equals(oldResources, newResources);
            })
            .toList();

        return new ResourceTableDiff(deletedCollections, addedCollections, updatedCollections);
    }

    private record ResourceTableDiff(List<String> deletedCollections, List<String> addedCollections, List<String> updatedCollections) {}


    /**
     * Submits callbacks on the notification queue that preserve the audit context from the thread
     * that initiated the change, so that it survives across the change event notifications.
     * <p>
     * If an {@link AuditContext} is not set, the callbacks will be executed as-is without audit context.
     *
     * @param runnables callbacks to execute in the change notification phase
     */
    private void submitToQueue(Runnable... runnables) {
        var auditManager = getAuditManager.get();

        if (auditManager != null) {
            var auditContext = auditManager.getAuditContext().orElse(null);

            if (auditContext != null) {
                // The audit context is captured on the submitting thread and set on the queue
                // thread, then always cleared after the callbacks run.
                notificationQueue.submit(() -> {
                    try {
                        auditManager.setAuditContext(auditContext);

                        for (var runnable : runnables) {
                            runnable.run();
                        }
                    } finally {
                        auditManager.clearAuditContext();
                    }
                });

                return;
            }
        }

        notificationQueue.submit(runnables);
    }

    private CompletableFuture<Void> fireCollectionChanged(ResourceCollectionChangeEvent event) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        // The future is completed by notifyCollectionChanged in its finally block, even if a
        // listener throws.
        submitToQueue(() -> notifyCollectionChanged(event, future));

        return future;
    }

    private void notifyCollectionChanged(ResourceCollectionChangeEvent event) {
        notifyCollectionChanged(event, null);
    }
    /**
     * Notifies all listeners of the event, then completes the future, if any.
     * Must be called from the notification queue.
     */
    private void notifyCollectionChanged(ResourceCollectionChangeEvent event, @Nullable CompletableFuture<Void> future) {
        // Fails fast if called outside the notification queue, where ordering and running without
        // locks could not be relied on.
        notificationQueue.requireInQueue("must be called from notification queue");

        try (LoggerEx.MDCClosable ignored = logger.mdcPutClosable(mdcCollectionNameKey, event.getName())) {
            logger.debugf("Notifying collection %s", event.getChangeType());
            for (ResourceCollectionListener listener : listeners) {
                try {
                    switch (event.getChangeType()) {
                        case ADDED -> listener.collectionAdded(event);
                        case DELETED -> listener.collectionDeleted(event);
                        case UPDATED -> listener.collectionUpdated(event);
                        default -> throw new IllegalArgumentException("Unsupported change type: " + event.getChangeType());
                    }
                } catch (Throwable ex) {
                    logger.errorf("Error notifying listener about resource collection %s.", event.getChangeType(), ex);
                }
            }
        } finally {
            Optional.ofNullable(future).ifPresent(f -> f.complete(null));
        }
    }

    /**
     * Create a new collection directory and manifest file. Does not persist
     * any resources to disk.
     *
     * @param collectionDirPath a path to a specific collection directory
     * @param manifest the manifest for the new collection.
     */
    protected void createManifestFile(Path collectionDirPath, ResourceCollectionManifest manifest) throws IOException {
        // Creates a single level only, so the root directory must already exist. An existing but
        // empty directory is reused, and a non-empty one is rejected.
        if (!Files.exists(collectionDirPath)) {
            Files.createDirectory(collectionDirPath);
        } else {
            try (Stream<Path> stream = Files.list(collectionDirPath)) {
                if (stream.findAny().isPresent()) {
                    throw new FileAlreadyExistsException("Resource collection path '%s' exists but is not empty".formatted(collectionDirPath));
                }
            }
        }

        Path manifestPath = collectionDirPath.resolve(encoder.getCollectionManifestFilename());

        // SYNC makes each write reach the storage device before the call returns.
        try (OutputStream os = Files.newOutputStream(manifestPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC)) {
            encoder.resourceCollectionManifestToStream(manifest, os);
        }
    }

    /**
     * Create new manifest file by overwriting current resource manifest.
     *
     * @param collectionDirPath a path to a specific collection directory
     * @param manifest the manifest for the new collection.
     */
    protected void overwriteManifestFile(Path collectionDirPath, ResourceCollectionManifest manifest) {
        Path manifestPath = collectionDirPath.resolve(encoder.getCollectionManifestFilename());

        try (OutputStream os = Files.newOutputStream(manifestPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC)) {
            encoder.resourceCollectionManifestToStream(manifest, os);
            if (logger.isTraceEnabled()) {
                logger.tracef("push() wrote json of \"%s\"", encoder.resourceCollectionManifestToJson(manifest));
            }
        } catch (IOException e) {
            logger.errorf("Error writing collection manifest file \"%s\": %s", manifestPath, e.getMessage(), e);
        }
    }

    /**
     * Guava MoreFiles.deleteRecursively can throw an {@link InsecureRecursiveDeleteException} if the file system
     * does not support secure deletion. In that case the deletion is retried insecurely.
     *
     * @param dirPath path to delete from
     * @param includeDir whether or not to delete the target dir
     * @throws IOException if the deletion fails
     */
    private static void deleteRecursively(Path dirPath, boolean includeDir) throws IOException {
        if (includeDir) {
            // Deleting the directory itself always allows insecure deletion. The per-child path
            // below tries the secure form first.
            MoreFiles.deleteRecursively(dirPath, RecursiveDeleteOption.ALLOW_INSECURE);
        } else {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath)) {
                for (Path path : stream) {
                    try {
                        MoreFiles.deleteRecursively(path);
                    } catch (InsecureRecursiveDeleteException e) {
                        MoreFiles.deleteRecursively(path, RecursiveDeleteOption.ALLOW_INSECURE);
                    }
                }
            }
        }
    }

    protected Path getCollectionDir(String collectionName) {
        // Resolving through SecurePathUtils keeps the collection name from resolving outside
        // rootDir.
        return SecurePathUtils.resolvePath(rootDir, collectionName);
    }

    /**
     * Initiates a scan for changes to be merged into the data store.
     *
     * @see ResourceTreeFileWatcher#requestScan()
     */
    public CompletableFuture<Void> requestScan() {
        return resourceTreeFileWatcher.requestScan();
    }

    /**
     * Synchronously trigger a scan for changes to be merged into the data store.
     *
     * @param scanStartedCallback invoked when the scan starts
     * @see ResourceTreeFileWatcher#scanSynchronous(Runnable)
     */
    public void scanSynchronous(Runnable scanStartedCallback) {
        resourceTreeFileWatcher.scanSynchronous(scanStartedCallback);
    }

    public ScanInformation getScanInformation() {
        return new ScanInformation(resourceTreeFileWatcher.isScanActive(),
            resourceTreeFileWatcher.getLastScanTimestamp(), resourceTreeFileWatcher.getLastScanDuration());
    }

    protected Timer getScanTimer() {
        return resourceTreeFileWatcher.getScanTimer();
    }

    public Lock getScanLock() {
        return resourceTreeFileWatcher.getScanLock();
    }

    /**
     * Tries to acquire the scan lock for some external process, waiting up to 60 seconds.
     *
     * @return true if the lock was acquired
     * @throws InterruptedException if the current thread is interrupted while acquiring the scan lock
     */
    protected final boolean requestResourceLock() throws InterruptedException {
        // Returns false after 60 seconds without the lock. Callers must unlock only when it
        // returned true.
        return resourceTreeFileWatcher.getScanLock().tryLock(60, TimeUnit.SECONDS);
    }

    protected final void requestResourceUnlock() {
        resourceTreeFileWatcher.getScanLock().unlock();
    }

    /**
     * Acquires the scan lock from {@link ResourceTreeFileWatcher} and returns a {@link CloseableLock}.
     *
     * @return closeable lock that releases the scan lock
     */
    protected CloseableLock acquireScanLock() {
        return CloseableReentrantReadWriteLock.acquire(resourceTreeFileWatcher.getScanLock());
    }

    /**
     * Acquires the {@link ResourceTreeFileWatcher#getPushLock push lock}.
     *
     * @return an unlocker to undo the lock
     */
    protected CloseableLock acquirePushLock() {
        return CloseableReentrantReadWriteLock.acquire(resourceTreeFileWatcher.getPushLock());
    }

    private CloseableLock acquirePushLockWithTimeout(Long timeoutMs) throws LockAcquisitionTimeoutException, InterruptedException {
        Lock pushLock = resourceTreeFileWatcher.getPushLock();

        if (timeoutMs != null) {
            if (!pushLock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Failed to acquire the push lock, bail.
                throw new LockAcquisitionTimeoutException();
            }
        } else {
            pushLock.lock();
        }

        // The returned closeable only unlocks, and is handed out only after the lock is held.
        return pushLock::unlock;
    }

    private Collection<ResourceTypePartition> getPartitionsForFilter(@Nullable ResourceFilter filter) {
        // A null filter, an empty type list or ALL_RESOURCES all mean every partition.
        if (filter == null || filter.getResourceTypes().isEmpty() || filter == ResourceFilter.ALL_RESOURCES) {
            // Everything is included, no need to filter.
            return partitions.values();
        } else {
            // check for resource types
            List<ResourceType> filterTypes = filter.getResourceTypes();
            if (filter.isExcludeMode()) {
                return partitions.entrySet().stream()
                    .filter(entry -> !filterTypes.contains(entry.getKey()))
                    .map(Map.Entry::getValue).toList();
            } else {
                // Include mode skips types that have no partition yet, without creating one.
                return filterTypes.stream()
                    .filter(partitions::containsKey)
                    .map(partitions::get).toList();
            }
        }
    }

    /**
     * Clean up digest references after partition operations complete.
     * Policy is to defer this step until after notifications are complete.
     */
    private void cleanupDigestReferences(List<ResourceTypePartition.DigestCleanupInfo> digestCleanups) {
        for (DigestCleanupInfo info : digestCleanups) {
            ResourceId resourceId = info.oldResource().getResourceId();
            if (info instanceof DigestCleanupInfo.Modify m) {
                digestFileStore.updateReferences(resourceId, m.oldResource(), m.newResource());
            } else if (info instanceof DigestCleanupInfo.Delete d) {
                digestFileStore.remove(resourceId, d.oldResource());
            }
        }
    }

    protected void audit(ChangeOperation operation, Resource resource) {
        try {
            var gateway = IgnitionGateway.get();
            var auditManager = gateway.getAuditManager();

            if (auditManager == null) {
                return;
            }

            var auditProfile = auditManager.getGatewayAuditProfile();
            if (auditProfile == null) {
                // no gateway audit profile, nothing to audit to
                return;
            }

            var meta = gateway.getConfigurationManager().getResourceTypeMetaRegistry().find(resource.getResourceType());
            if (meta.isEmpty()) {
                logger.debugf("Unable to audit ChangeOperation as the ResourceMetaType for %s was not found in the registry.", resource.getResourceType());
                return;
            }

            var ctx = auditManager
                .getAuditContext()
                .orElseGet(AuditContext.unknown(0));

            var record = meta.get().getAuditDelegate().auditChangeOp(operation, resource, ctx);
            record.ifPresent(auditProfile::audit);
        } catch (Exception e) {
            logger.errorf("Error encountered while auditing change operation '%s'.", operation, e);
        }
    }
}
