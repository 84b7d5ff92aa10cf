package com.garvozo.ignition.gateway.resourcecollection;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class DigestFileStore {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("gateway.DigestFileStore");
    private static final String TEMP_FILE_EXTENSION = ".tmp";

    /**
     * A marker file name. If this file is missing on setup, the digest cache is cleared and the file
     * is created.
     */
    private static final String META_FILE_NAME = ".meta";

    private final Path digestDir;

    /**
     * In-memory cache mapping digests to their reference counts.
     * Top-level map is thread-safe for concurrent access during synchronization.
     * Each digest has its own concurrent map for fine-grained ResourceId -> count tracking.
     */
    private final ConcurrentMap<String, ConcurrentMap<ResourceId, Integer>> digestReferenceCache;

    /**
     * Provides a token that changes whenever the digest cache is rebuilt.
     */
    private volatile StateToken stateToken;

    /**
     * Compared only by identity; a new instance marks that the reference cache was rebuilt.
     */
    static final class StateToken {}

    /**
     * Constructs a new cache at the specified path, without initializing it.
     */
    public DigestFileStore(Path digestDir) {
        this.digestDir = digestDir;
        this.digestReferenceCache = new ConcurrentHashMap<>();
        this.stateToken = new StateToken();
    }

    public void setup() {
        var metaFile = digestDir.resolve(META_FILE_NAME);
        // With pruning enabled the directory is wiped on every setup, whether or not the meta file
        // exists.
        if (SystemProps.RESOURCE_DIGEST_PRUNING_ENABLED.getValue()) {
            removeAllDigestFiles();
            try {
                Files.createDirectories(digestDir);
            } catch (IOException e) {
                logger.warnf("Unable to create digest directory at %s", digestDir.toAbsolutePath(), e);
            }
        } else if (!Files.exists(metaFile)) {
            // A missing meta file means the directory contents cannot be relied on, so everything
            // is cleared before the marker is created.
            removeAllDigestFiles();
            try {
                Files.createDirectories(digestDir);
                Files.createFile(metaFile);
            } catch (IOException e) {
                logger.warnf("Unable to create .meta file at %s", metaFile.toAbsolutePath(), e);
            }
        }
    }

    public Path getDigestFile(String digest) {
        var digestPath = SecurePathUtils.resolvePath(digestDir, digest);
        // Returns null rather than a path when no file exists for this digest.
        return Files.exists(digestPath) ? digestPath : null;
    }

    /**
     * Writes a resource data item to a digest file and registers the resource as a reference to that digest.
     * <p>
     * This method combines two operations:
     * <ol>
     *   <li>Add this resource as a reference to the digest in the reference cache</li>
     *   <li>Write the digest file to disk if it doesn't already exist</li>
     * </ol>
     * <p>
     * The digest file is written using an atomic write operation to ensure that a potential
     * partial write does not corrupt the digest file.
     * <p>
     * If the digest file already exists, it is not rewritten, but the resource reference
     * is still registered in the cache.
     *
     * @param digest   The digest of the resource data item.
     * @param resourceId The ResourceId of the resource that uses this digest.
     * @param data     The resource data item contents.
     * @return The Path to the digest file (either newly written or pre-existing).
     * @throws IOException If an I/O error occurs while writing the digest file.
     */
    public Path add(String digest, ResourceId resourceId, byte[] data) throws IOException {
        // First, add the reference to the cache
        addReference(digest, resourceId);

        // Then write the file if needed
        try {
            // The reference is added before the write so that a concurrent removal of the last
            // other reference cannot delete the file just after it is found to exist.
            return writeDigestFileInternal(digest, data);
        } catch (IOException e) {
            // If file write fails, remove the reference we just added
            removeReference(digest, resourceId);
            throw e;
        }
    }

    /**
     * Releases all references a resource has to their digests in the reference cache.
     * <p>
     * This method removes all reference counts for this resource from the digest reference
     * cache. If a digest's reference count drops to zero (i.e., no resources reference it),
     * the digest file is immediately deleted from disk and removed from the cache.
     *
     * @param resourceId The resource to release references for.
     * @param resource   The resource being deleted (may be null for idempotent operations).
     */
    public void remove(ResourceId resourceId, @Nullable Resource resource) {
        // A null resource makes repeated removal a no-op.
        if (resource == null) {
            return; // Idempotent: nothing to do if resource already removed
        }

        for (String dataKey : resource.getDataKeys()) {
            resource.getDataDigest(dataKey).ifPresent(digest -> removeReference(digest, resourceId));
        }
    }

    /**
     * Updates the reference cache when a resource is modified.
     * <p>
     * This method releases all references from the old resource version. If a digest's reference
     * count drops to zero, its digest file is deleted. The new resource version is not inspected.
     *
     * @param resourceId  The resource being modified.
     * @param oldResource The previous version of the resource (may be null for create operations).
     * @param newResource The new version of the resource being written.
     */
    public void updateReferences(ResourceId resourceId, @Nullable Resource oldResource, @Nullable Resource newResource) {
        // Only old digests are released; new digests are expected to be registered through add.
        if (oldResource == null) {
            return; // Nothing to do for create operations
        }

        // Remove references for old digests
        oldResource.getDataKeys()
            .stream()
            .map(oldResource::getDataDigest)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(digest -> removeReference(digest, resourceId));
    }


    StateToken getStateToken() {
        return stateToken;
    }

    /**
     * Rebuilds the reference cache from the current state of all resources in an existing library.
     */
    public void rebuildReferenceCache(Stream<Resource> allResources) {
        // Clearing first means no stale counts survive; readers during the rebuild may briefly see
        // missing references.
        digestReferenceCache.clear();

        allResources.forEach(resource -> {
            ResourceId resourceId = resource.getResourceId();

            for (String dataKey : resource.getDataKeys()) {
                resource.getDataDigest(dataKey).ifPresent(digest -> addReference(digest, resourceId));
            }
        });

        logger.debugf("Built digest reference cache with %d unique digests", digestReferenceCache.size());

        // Update state token to signal that caches should be invalidated
        stateToken = new StateToken();

        // Remove orphaned digest files that are no longer referenced
        removeOrphanedDigestFiles();
    }


    /**
     * Adds a reference for a digest from a resource.
     * <p>
     * If this resource is already registered as a reference to this digest, the reference count
     * is incremented. Otherwise, a new reference entry is added with count 1.
     *
     * @param digest   The digest to register the resource as a reference to.
     * @param resourceId The ResourceId of the resource using this digest.
     */
    private void addReference(String digest, ResourceId resourceId) {
        // Counts per resource, so a resource using the same digest for two data keys holds a count
        // of 2 and needs two removals.
        digestReferenceCache
            .computeIfAbsent(digest, k -> new ConcurrentHashMap<>())
            .merge(resourceId, 1, Integer::sum);
    }

    /**
     * Removes references for a digest from a resource. If the reference count is reduced to zero,
     * the digest file is immediately deleted from disk.
     * <p>
     * This method properly handles reference counting by decrementing the count. If the count
     * reaches zero, the resource is removed from the digest's reference set. If the resource was
     * not previously registered, or the digest was not previously registered, this method is
     * no-op.
     *
     * @param digest   The digest to remove the resource as a reference from.
     * @param resourceId The ResourceId of the resource to remove.
     */
    private void removeReference(String digest, ResourceId resourceId) {
        digestReferenceCache.computeIfPresent(digest, (k, refCounts) -> {
            // A count of 1 or less removes the entry instead of storing zero, so emptiness of the
            // map means no references remain.
            refCounts.computeIfPresent(resourceId, (rid, count) -> count <= 1 ? null : count - 1);

            // If the reference count map is empty, delete the digest file
            if (refCounts.isEmpty()) {
                // The file is deleted inside computeIfPresent, so a concurrent addReference for
                // this digest waits until the entry is gone and then starts a new map.
                deleteOrphanedDigestFile(digest, resourceId);
                return null; // Remove from cache
            }

            return refCounts;
        });
    }

    /**
     * Writes the data at the digest file paths if the file does not already exist.
     */
    private Path writeDigestFileInternal(String digest, byte[] data) throws IOException {
        // The digest is resolved through SecurePathUtils rather than a plain resolve, since it
        // becomes a file name inside digestDir.
        Path digestPath = SecurePathUtils.resolvePath(digestDir, digest);
        // Check whether the digest already exists
        if (Files.exists(digestPath)) {
            return digestPath;
        }

        // Create a temporary file; we will atomically move it to the
        // target file name if it remains intact after writing
        Path tempPath = Files.createTempFile(digestDir, digest, TEMP_FILE_EXTENSION);
        try {
            // Write the data to disk
            Files.write(
                tempPath,
                data,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC,
                StandardOpenOption.DSYNC
            );

            // Atomically move into the target file name
            try {
                // A reader never sees a partly written digest file; the file appears only once
                // fully synced.
                Files.move(tempPath, digestPath, StandardCopyOption.ATOMIC_MOVE);
            }
            // If the file already exists, only the first mover will have written the complete contents
            catch (FileAlreadyExistsException ignored) {
                // Another writer won the race; its file is kept, as both hold the same digest
                // content.
                Files.deleteIfExists(tempPath);
            }
        }
        catch (IOException | RuntimeException e) {
            // We've hit a failure during the write; do our best to clean up the temp file
            // Let the calling code know
            Files.deleteIfExists(tempPath);
            // Rethrown so add can roll back the reference it registered.
            throw e;
        }

        return digestPath;
    }

    /**
     * Removes digest files that are no longer referenced (orphaned).
     * This method scans the digest directory and checks the in-memory reference cache
     * for each digest to see if it's still referenced. If not referenced,
     * the digest file is deleted.
     */
    private void removeOrphanedDigestFiles() {
        if (!Files.exists(digestDir)) {
            return;
        }

        var referencedDigests = digestReferenceCache.keySet();
        try (Stream<Path> stream = Files.list(digestDir)) {
            stream
                .filter(filePath -> Files.isRegularFile(filePath))
                .filter(path -> !path.getFileName().toString().equals(META_FILE_NAME))
                .filter(path -> !path.getFileName().toString().endsWith(TEMP_FILE_EXTENSION))
                .forEach(path -> {
                    var fileName = path.getFileName().toString();
                    // File names are compared directly with digest keys, so a file not named by a
                    // digest is deleted as orphaned.
                    if (!referencedDigests.contains(fileName)) {
                        try {
                            Files.deleteIfExists(path);
                            logger.tracef("Deleted orphaned digest file: %s", path);
                        } catch (IOException e) {
                            logger.debugf("Unable to delete orphaned digest file: %s", path, e);
                        }
                    }
                });
        } catch (IOException e) {
            logger.warnf("Error scanning digest directory for orphaned files: %s", digestDir, e);
        }
    }

    private void deleteOrphanedDigestFile(String digest, ResourceId resourceId) {
        var digestPath = SecurePathUtils.resolvePath(digestDir, digest);
        logger.tracef("Deleting orphaned digest %s for resource %s", digestPath, resourceId);
        try {
            // A failed delete is only logged; the file stays until the next rebuild or setup
            // removes it.
            Files.deleteIfExists(digestPath);
        } catch (IOException e) {
            logger.debugf("Unable to delete orphaned digest %s for resource %s", digestPath, resourceId);
        }
    }

    /**
     * Attempts to remove contents of the {@link #digestDir}
     */
    private void removeAllDigestFiles() {
        logger.tracef("Removing resource digest cache at %s", digestDir.toAbsolutePath());

        // Clear the cache
        digestReferenceCache.clear();

        // Remove the directory contents
        try {
            if (Files.exists(digestDir)) {
                // Only the contents are removed; the directory itself stays so the meta file can
                // be created in it.
                MoreFiles.deleteDirectoryContents(digestDir, RecursiveDeleteOption.ALLOW_INSECURE);
            }
        } catch (IOException e) {
            logger.errorf(
                "Unable to remove stale resource digest cache %s; performance may suffer",
                digestDir.toAbsolutePath(), e
            );
        }
    }
}
