package com.garvozo.ignition.gateway.resourcecollection;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;

/**
 * The in-memory resources of one {@link ResourceType}, for every collection, together with the
 * writing of those resources to the collections' directories.
 * <p>
 * A resource lives in {@code <collection>/<module>/<type>/<path...>/}: a folder is a directory, any
 * other resource is a {@code resource.json} manifest with its data files beside it. A unary resource
 * keeps an {@code unary-resource.json} manifest and its data files in its parent directory. Files
 * are written to a temporary name and moved into place, so a scan never reads half a file.
 * <p>
 * Reads are guarded by a read lock and changes by a write lock; the caller holds the push lock of
 * the manager while changing resources.
 */
public class ResourceTypePartition {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("gateway.ResourceTypePartition");

    private static final String TEMP_SUFFIX = ".tmp";
    private static final String UNARY_NAME = "_unary";

    private final ResourceType resourceType;
    private final Encoder encoder;
    private final DigestFileStore digestFileStore;
    private final boolean checkCaseConflicts;
    /**
     * Null when no metric registry was given; applyOperations is then not timed.
     */
    private final @Nullable Timer applyTimer;

    /**
     * A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so every change takes
     * the write lock directly. put, remove and the apply helpers expect the write lock to be held
     * already.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Resources by collection name and resource id.
     */
    private final Table<String, ResourceId, Resource> resources = HashBasedTable.create();

    /**
     * The ids of all resources by their collection and path in lower case, used to refuse a second
     * resource whose path differs from an existing one only in case.
     */
    private final Map<String, ResourceId> caseConflictIndex = new HashMap<>();

    /**
     * The result of writing one resource: the parent folders that were not yet held and must be
     * added to their partitions, and the resource that was replaced, if any.
     */
    public record UpsertResult(List<Resource> pendingParentFolders, @Nullable Resource oldResource) {}

    /**
     * The result of applying a batch of operations: parent folders to add to their partitions, and
     * the digest references to release once listeners have been notified.
     */
    public record ApplyResult(List<Resource> pendingParentFolders, List<DigestCleanupInfo> digestCleanups) {}

    /**
     * Digest references of a replaced or deleted resource, released after notifications complete.
     */
    public sealed interface DigestCleanupInfo {
        Resource oldResource();

        record Modify(Resource oldResource, Resource newResource) implements DigestCleanupInfo {}

        record Delete(Resource oldResource) implements DigestCleanupInfo {}
    }

    public ResourceTypePartition(
        String metricsCategory,
        ResourceType resourceType,
        Path rootDir,
        Encoder encoder,
        DigestFileStore digestFileStore,
        @Nullable MetricRegistry metricRegistry,
        boolean checkCaseConflicts
    ) {
        this.resourceType = resourceType;
        this.encoder = encoder;
        this.digestFileStore = digestFileStore;
        this.checkCaseConflicts = checkCaseConflicts;
        // MetricRegistry.name joins the parts with dots: "resources", the category, the type's
        // toString, then "apply".
        this.applyTimer = metricRegistry == null
            ? null
            : metricRegistry.timer(MetricRegistry.name("resources", metricsCategory, resourceType.toString(), "apply"));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public long getResourceCount() {
        lock.readLock().lock();
        try {
            // The number of cells over every collection.
            return resources.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    // region Reading

    public Optional<Resource> getResource(String collectionName, ResourceId resourceId) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(resources.get(collectionName, resourceId));
        } finally {
            lock.readLock().unlock();
        }
    }

    public Optional<Resource> getResource(String collectionName, ResourcePath resourcePath) {
        return getResource(collectionName, new ResourceId(collectionName, resourcePath));
    }

    public boolean contains(String collectionName, ResourceId resourceId) {
        lock.readLock().lock();
        try {
            return resources.contains(collectionName, resourceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A copy of the resources of one collection.
     */
    public Map<ResourceId, Resource> getCollectionRow(String collectionName) {
        lock.readLock().lock();
        try {
            // Copied under the read lock, since the row is a live view of the table. Later changes
            // do not show in the copy.
            return new HashMap<>(resources.row(collectionName));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The resources of one collection that pass the filter.
     */
    public List<Resource> getResources(String collectionName, @Nullable ResourceFilter filter) {
        lock.readLock().lock();
        try {
            // filter copies the values before the lock is released, for the same reason.
            return filter(resources.row(collectionName).values(), filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The resources that pass the filter of each named collection that has any.
     */
    public Map<String, List<Resource>> getResourcesForCollections(List<String> collectionNames, @Nullable ResourceFilter filter) {
        lock.readLock().lock();
        try {
            // Keeps the order of collectionNames.
            Map<String, List<Resource>> result = new LinkedHashMap<>();
            for (String collectionName : collectionNames) {
                Map<ResourceId, Resource> row = resources.row(collectionName);
                // A collection with no resources is left out. One whose resources all fail the
                // filter is kept, with an empty list.
                if (!row.isEmpty()) {
                    result.put(collectionName, filter(row.values(), filter));
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    private static List<Resource> filter(Collection<Resource> resources, @Nullable ResourceFilter filter) {
        if (filter == null) {
            return new ArrayList<>(resources);
        }
        // With a filter the list is unmodifiable; without one it is a mutable ArrayList.
        return resources.stream().filter(filter::apply).toList();
    }

    public boolean isInCaseConflictIndex(ResourceId id) {
        lock.readLock().lock();
        try {
            // The index is only filled when checkCaseConflicts is set; otherwise this is always
            // false.
            return caseConflictIndex.containsKey(caseKey(id));
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getCaseConflictIndexSize() {
        lock.readLock().lock();
        try {
            return caseConflictIndex.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    // endregion

    // region In-memory changes

    /**
     * Replaces every resource held with those given, as read from disk by a scan.
     */
    public void replaceAll(Table<String, ResourceId, Resource> newResources) {
        lock.writeLock().lock();
        try {
            // Both are cleared together so the index never names a resource no longer held; put
            // below refills both.
            resources.clear();
            caseConflictIndex.clear();
            for (Table.Cell<String, ResourceId, Resource> cell : newResources.cellSet()) {
                put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes and returns the resources of a collection whose files are already gone.
     */
    public List<Resource> clearCollection(String collectionName) {
        lock.writeLock().lock();
        try {
            Map<ResourceId, Resource> row = resources.row(collectionName);
            // Values are copied before removing, as the row is a live view that empties as entries
            // go.
            List<Resource> removed = new ArrayList<>(row.values());
            // Iterating the live key set while removing from it would throw
            // ConcurrentModificationException.
            for (ResourceId id : new ArrayList<>(row.keySet())) {
                remove(collectionName, id);
            }
            return removed;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adds or replaces a resource in memory only.
     */
    public void insertResource(String collectionName, ResourceId resourceId, Resource resource) {
        lock.writeLock().lock();
        try {
            put(collectionName, resourceId, resource);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private @Nullable Resource put(String collectionName, ResourceId resourceId, Resource resource) {
        if (checkCaseConflicts) {
            // Two ids whose collection and path differ only in case share one key; the later put
            // replaces the entry.
            caseConflictIndex.put(caseKey(resourceId), resourceId);
        }
        return resources.put(collectionName, resourceId, resource);
    }

    private @Nullable Resource remove(String collectionName, ResourceId resourceId) {
        Resource removed = resources.remove(collectionName, resourceId);
        if (removed != null && checkCaseConflicts) {
            // The two-argument remove drops the entry only if it still maps to this id. Removing
            // one resource then does not clear the entry of a case variant that replaced it.
            caseConflictIndex.remove(caseKey(resourceId), resourceId);
        }
        return removed;
    }

    private static String caseKey(ResourceId id) {
        // Locale.ROOT keeps the key the same whatever the default locale. In a Turkish locale "I"
        // would lower-case to a dotless i.
        return (id.getResourceCollectionName() + "/" + id.getResourcePath()).toLowerCase(Locale.ROOT);
    }

    // endregion

    // region Writing

    /**
     * Writes a resource to the collection's directory and holds it in memory.
     *
     * @param collectionName    the collection of the resource
     * @param collectionDirPath the collection's directory
     * @param resource          the resource to write
     * @param pendingFolders    parent folders already waiting to be added, which are not reported
     *                          again; may be null
     * @return the parent folders to add to their partitions and the replaced resource
     */
    public UpsertResult upsertResource(
        String collectionName,
        Path collectionDirPath,
        Resource resource,
        @Nullable Collection<Resource> pendingFolders
    ) throws IOException {
        lock.writeLock().lock();
        try {
            ResourceId id = resource.getResourceId();
            // Files are written before the resource is held; if writing throws, memory is left as
            // it was.
            Resource stored = write(collectionDirPath, resource);
            Resource oldResource = put(collectionName, id, stored);
            List<Resource> parents = missingParentFolders(collectionName, resource.getResourcePath(), pendingFolders);
            return new UpsertResult(parents, oldResource);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Applies a batch of resource operations of this type to one collection, reporting each to the
     * handler. Stops when the handler asks to.
     */
    public ApplyResult applyOperations(
        String collectionName,
        Path collectionDirPath,
        List<ChangeOperation> operations,
        ChangeOperationValidationHandler handler
    ) {
        List<Resource> pendingFolders = new ArrayList<>();
        List<DigestCleanupInfo> digestCleanups = new ArrayList<>();

        // The timer starts before the lock is taken, so time spent waiting for the lock counts
        // too.
        Timer.Context timerContext = applyTimer == null ? null : applyTimer.time();
        lock.writeLock().lock();
        try {
            for (ChangeOperation op : operations) {
                // The handler is asked before each operation; one that has started always runs to
                // its end.
                if (!handler.continueProcessing()) {
                    break;
                }
                try {
                    if (op instanceof ChangeOperation.CreateResourceOperation create) {
                        applyCreate(collectionName, collectionDirPath, create, handler, pendingFolders, digestCleanups);
                    } else if (op instanceof ChangeOperation.ModifyResourceOperation modify) {
                        applyModify(collectionName, collectionDirPath, modify, handler, pendingFolders, digestCleanups);
                    } else if (op instanceof ChangeOperation.DeleteResourceOperation delete) {
                        applyDelete(collectionName, collectionDirPath, delete, handler, digestCleanups);
                    } else {
                        handler.invalid(op, "Unsupported change operation: " + op.getOperationType());
                    }
                } catch (IOException | RuntimeException e) {
                    logger.errorf("Error applying %s", op, e);
                    handler.invalid(op, "Error applying %s: %s".formatted(op, e.getMessage()));
                }
            }
        } finally {
            // The lock is released before returning. The digest cleanups are left to the caller,
            // for after notifications.
            lock.writeLock().unlock();
            if (timerContext != null) {
                timerContext.stop();
            }
        }

        return new ApplyResult(pendingFolders, digestCleanups);
    }

    private void applyCreate(
        String collectionName,
        Path collectionDirPath,
        ChangeOperation.CreateResourceOperation op,
        ChangeOperationValidationHandler handler,
        List<Resource> pendingFolders,
        List<DigestCleanupInfo> digestCleanups
    ) throws IOException {
        Resource resource = op.getResource();
        ResourceId id = op.getResourceId();
        Resource existing = resources.get(collectionName, id);

        // Creating a folder where a folder already exists succeeds; any other create over an
        // existing resource is a conflict.
        if (existing != null && !(existing.isFolder() && resource.isFolder())) {
            handler.conflict(op, "Resource already exists: " + id);
            return;
        }

        // Only a new id is checked, and an index entry for the same id is not a conflict.
        if (checkCaseConflicts && existing == null) {
            ResourceId sameName = caseConflictIndex.get(caseKey(id));
            if (sameName != null && !sameName.equals(id)) {
                handler.conflict(op, "Resource '%s' conflicts with existing resource '%s'".formatted(id, sameName));
                return;
            }
        }

        Resource stored = write(collectionDirPath, resource);
        Resource oldResource = put(collectionName, id, stored);
        // pendingFolders is passed in so folders already queued by earlier operations of this
        // batch are not queued twice.
        pendingFolders.addAll(missingParentFolders(collectionName, resource.getResourcePath(), pendingFolders));
        // oldResource is only set when a folder replaced a folder.
        if (oldResource != null) {
            digestCleanups.add(new DigestCleanupInfo.Modify(oldResource, stored));
        }
        handler.success(op, stored);
    }

    private void applyModify(
        String collectionName,
        Path collectionDirPath,
        ChangeOperation.ModifyResourceOperation op,
        ChangeOperationValidationHandler handler,
        List<Resource> pendingFolders,
        List<DigestCleanupInfo> digestCleanups
    ) throws IOException {
        ResourceId id = op.getResourceId();
        Resource existing = resources.get(collectionName, id);

        if (existing == null) {
            handler.conflict(op, "Resource to modify does not exist: " + id);
            return;
        }
        // The modify is based on a version the caller read. If the held resource's signature has
        // changed since, the modify is refused.
        if (!Objects.equals(existing.getResourceSignature(), op.getBaseSignature())) {
            handler.conflict(op, "Resource '%s' was modified by someone else".formatted(id));
            return;
        }

        Resource resource = op.getResource();
        // Switching between folder and non-folder, or unary and not, moves the files to another
        // layout. The old files are therefore all removed before the new ones are written.
        if (existing.isFolder() != resource.isFolder() || existing.isUnary() != resource.isUnary()) {
            delete(collectionDirPath, existing);
        } else if (!existing.isFolder()) {
            // Data files the new version no longer has are removed.
            Path dir = resourceDir(collectionDirPath, existing.isUnary() ? existing.getResourcePath().getParent() : existing.getResourcePath());
            // Files of keys the new version keeps are overwritten by write below. A unary
            // resource's files sit in its parent directory.
            for (String key : existing.getDataKeys()) {
                if (!resource.getDataKeys().contains(key)) {
                    Files.deleteIfExists(SecurePathUtils.resolvePath(dir, key));
                }
            }
        }
        Resource stored = write(collectionDirPath, resource);
        put(collectionName, id, stored);
        pendingFolders.addAll(missingParentFolders(collectionName, resource.getResourcePath(), pendingFolders));
        digestCleanups.add(new DigestCleanupInfo.Modify(existing, stored));
        handler.success(op, stored);
    }

    private void applyDelete(
        String collectionName,
        Path collectionDirPath,
        ChangeOperation.DeleteResourceOperation op,
        ChangeOperationValidationHandler handler,
        List<DigestCleanupInfo> digestCleanups
    ) throws IOException {
        ResourceId id = op.getResourceId();
        Resource existing = resources.get(collectionName, id);

        if (existing == null) {
            handler.conflict(op, "Resource to delete does not exist: " + id);
            return;
        }
        // Folders are deleted without a signature check.
        if (!existing.isFolder() && !Objects.equals(existing.getResourceSignature(), op.getResourceSignature())) {
            handler.conflict(op, "Resource '%s' was modified by someone else".formatted(id));
            return;
        }

        delete(collectionDirPath, existing);
        // Memory is changed only after the files are gone; if delete throws, the resource is still
        // held.
        remove(collectionName, id);
        digestCleanups.add(new DigestCleanupInfo.Delete(existing));

        // A deleted folder takes everything below it along.
        if (existing.isFolder()) {
            ResourcePath folderPath = existing.getResourcePath();
            // A copy of the keys, since remove changes the live row.
            for (ResourceId childId : new ArrayList<>(resources.row(collectionName).keySet())) {
                // The children's files went with the folder's directory, so here they are only
                // dropped from memory.
                if (folderPath.isAncestorOf(childId.getResourcePath())) {
                    Resource child = remove(collectionName, childId);
                    if (child != null) {
                        digestCleanups.add(new DigestCleanupInfo.Delete(child));
                    }
                }
            }
        }
        handler.success(op, existing);
    }

    /**
     * The folders above a resource that are not yet held: its module folder, its type folder and
     * each folder of its path. Folders of this type are checked against the resources held here;
     * the module folder, of another type, is always reported.
     */
    private List<Resource> missingParentFolders(
        String collectionName,
        ResourcePath path,
        @Nullable Collection<Resource> alreadyPending
    ) {
        List<ResourcePath> parents = new ArrayList<>();
        String moduleId = path.getResourceType().moduleId();
        // Parents are listed top-down: the module folder, the type folder, then the path's folders
        // from the outermost in.
        parents.add(ResourcePath.createModuleRoot(moduleId));

        // A resource without a type id, or at its type's root, has only the module folder above
        // it.
        if (path.getResourceType().typeId() != null && !path.getPath().isRoot()) {
            ResourceType type = path.getResourceType();
            parents.add(type.rootPath());
            StringPath parent = path.getPath().getParentPath();
            List<ResourcePath> folders = new ArrayList<>();
            while (parent != null && !parent.isRoot()) {
                // Inserting at the front reverses the upward walk: for "a/b/c" the folders are
                // "a", then "a/b".
                folders.add(0, new ResourcePath(type, parent));
                parent = parent.getParentPath();
            }
            parents.addAll(folders);
        }

        List<Resource> missing = new ArrayList<>();
        for (ResourcePath parentPath : parents) {
            ResourceId parentId = new ResourceId(collectionName, parentPath);
            // A resource that is itself one of these folders does not report itself.
            if (parentPath.equals(path)) {
                continue;
            }
            // Only folders of this partition's type can be looked up here. The module folder is of
            // another type, so it is reported unless already pending.
            if (parentPath.getResourceType().equals(resourceType) && resources.contains(collectionName, parentId)) {
                continue;
            }
            if (alreadyPending != null && alreadyPending.stream().anyMatch(r -> r.getResourceId().equals(parentId))) {
                continue;
            }
            missing.add(Resource.newBuilder()
                .setResourceCollectionName(collectionName)
                .setResourcePath(parentPath)
                .setFolder(true)
                .setApplicationScope(7)
                .build());
        }
        return missing;
    }

    /**
     * Writes the resource's files and returns the resource to hold in memory: with streaming
     * enabled, one that reads its data from the digest store.
     */
    private Resource write(Path collectionDirPath, Resource resource) throws IOException {
        ResourcePath path = resource.getResourcePath();

        if (resource.isFolder()) {
            // A folder is only a directory, with no manifest.
            Files.createDirectories(resourceDir(collectionDirPath, path));
            return resource;
        }

        boolean unary = resource.isUnary();
        Path dir = unary
            ? resourceDir(collectionDirPath, path.getParent())
            : resourceDir(collectionDirPath, path);
        Files.createDirectories(dir);

        ImmutableMap.Builder<String, ResourceDataFile> dataFiles = ImmutableMap.builder();
        for (String key : resource.getDataKeys()) {
            Optional<ImmutableBytes> data = resource.getData(key);
            // A key without data gets no file.
            if (data.isEmpty()) {
                continue;
            }
            byte[] bytes = data.get().getBytes();
            writeFile(SecurePathUtils.resolvePath(dir, key), out -> out.write(bytes));

            if (ResourceCollectionManagerImpl.STREAMING_ENABLED) {
                // Hex SHA-256 of the bytes, so identical data gives the same digest.
                String digest = DigestUtils.sha256Hex(bytes);
                Path digestFile = digestFileStore.add(digest, resource.getResourceId(), bytes);
                dataFiles.put(key, new ResourceDataFile(digestFile, digest));
            }
        }

        ResourceManifest manifest = ResourceManifest.newBuilder().copyFrom(resource).build();
        String manifestName = unary
            ? ResourceManifest.UNARY_RESOURCE_MANIFEST_FILE_NAME
            : ResourceManifest.RESOURCE_MANIFEST_FILE_NAME;
        // Written after the data files, so the manifest never exists before the files it lists.
        writeFile(dir.resolve(manifestName), out -> encoder.resourceManifestToStream(manifest, out));

        if (ResourceCollectionManagerImpl.STREAMING_ENABLED) {
            return new StreamingResource(
                resource.getCollectionName(),
                path,
                resource.getApplicationScope(),
                resource.getDocumentation(),
                resource.getVersion(),
                false,
                unary,
                resource.isRestricted(),
                resource.isOverridable(),
                resource.getAttributes(),
                dataFiles.build()
            );
        }
        return resource;
    }

    /**
     * Removes the resource's files. A folder or plain resource directory is renamed out of the
     * scanner's sight first and then deleted; a unary resource only removes its manifest and data
     * files from its parent directory.
     */
    private void delete(Path collectionDirPath, Resource resource) throws IOException {
        ResourcePath path = resource.getResourcePath();

        // A unary resource shares its directory with others, so only its own files go.
        if (resource.isUnary()) {
            Path dir = resourceDir(collectionDirPath, path.getParent());
            Files.deleteIfExists(dir.resolve(ResourceManifest.UNARY_RESOURCE_MANIFEST_FILE_NAME));
            for (String key : resource.getDataKeys()) {
                Files.deleteIfExists(SecurePathUtils.resolvePath(dir, key));
            }
            return;
        }

        Path dir = resourceDir(collectionDirPath, path);
        // A directory that is already gone needs nothing more.
        if (!Files.exists(dir)) {
            return;
        }

        if (!resource.isFolder() && hasSubdirectories(dir)) {
            // A resource directory that also holds other resources keeps them; only its own
            // manifest and data files go.
            Files.deleteIfExists(dir.resolve(ResourceManifest.RESOURCE_MANIFEST_FILE_NAME));
            for (String key : resource.getDataKeys()) {
                Files.deleteIfExists(SecurePathUtils.resolvePath(dir, key));
            }
            return;
        }

        // The rename takes the directory off its path in one step, before the slower recursive
        // delete. The random suffix keeps deletions of the same name from colliding. ATOMIC_MOVE
        // throws rather than fall back to a copy when the file system cannot rename atomically.
        Path deleted = dir.resolveSibling(dir.getFileName() + ".deleted-" + UUID.randomUUID());
        Files.move(dir, deleted, StandardCopyOption.ATOMIC_MOVE);
        // ALLOW_INSECURE lets Guava delete on file systems without SecureDirectoryStream support
        // instead of throwing InsecureRecursiveDeleteException.
        MoreFiles.deleteRecursively(deleted, RecursiveDeleteOption.ALLOW_INSECURE);
    }

    private static boolean hasSubdirectories(Path dir) throws IOException {
        // Only subdirectories pass the filter, so the first entry answers the question and the
        // rest is not read.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, Files::isDirectory)) {
            return stream.iterator().hasNext();
        }
    }

    /**
     * The directory of a resource path: module, then type, then each path part escaped.
     */
    private static Path resourceDir(Path collectionDirPath, ResourcePath path) {
        ResourceType type = path.getResourceType();
        List<String> parts = new ArrayList<>();
        // A type without an id keeps its resources directly under the module directory.
        if (type.typeId() != null) {
            parts.add(type.typeId());
        }
        for (String part : path.getPath().getParts()) {
            // "_unary" names no directory: a unary resource at "a/_unary" lives in the directory
            // for "a".
            if (!UNARY_NAME.equals(part)) {
                parts.add(ResourceUtil.escapeIllegalCharacters(part));
            }
        }
        return SecurePathUtils.resolvePath(collectionDirPath, type.moduleId(), parts.toArray(new String[0]));
    }

    private interface StreamWriter {
        /**
         * Like a Consumer of OutputStream, but allowed to throw IOException.
         */
        void write(OutputStream out) throws IOException;
    }

    private static void writeFile(Path file, StreamWriter writer) throws IOException {
        // The temporary file sits beside the target, so the move is a rename within one directory.
        // The UUID keeps concurrent writes of one file apart.
        Path temp = file.resolveSibling(file.getFileName() + "." + UUID.randomUUID() + TEMP_SUFFIX);
        try {
            // CREATE_NEW fails rather than reuse an existing file. SYNC writes each change through
            // to storage before the move.
            try (OutputStream out = Files.newOutputStream(temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                StandardOpenOption.SYNC)) {
                writer.write(out);
            }
            // With ATOMIC_MOVE a reader sees either the old file or the whole new one.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone, so this only clears one left by
            // a failed write or move.
            Files.deleteIfExists(temp);
        }
    }

    // endregion
}
