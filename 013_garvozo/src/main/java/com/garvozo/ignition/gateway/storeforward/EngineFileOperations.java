/*
 * Performs the on-disk side of engine and sink renames, moves and deletions for the
 * store-and-forward engines, and rewrites each engine's engine_manifest.json to match. An engine
 * directory holds one subdirectory per flavor system type, and each of those holds one directory
 * per sink, all named through toSystemTypeDirName and toDirectoryName so that lookups and changes
 * resolve to the same paths. The manifest helpers share a read, transform, write-back pattern and
 * do nothing when the manifest file is absent. The directory helpers return quietly when the
 * source is missing and log a warning instead of overwriting when the target already exists.
 */
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.storeforward.engine.EngineManifest;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

/**
 * Utilities for engine-related file system operations (renaming directories, updating manifest,
 * deleting files, etc).
 */
public final class EngineFileOperations {
    
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("store.forward.file-operations");

    private EngineFileOperations() {}

    /**
     * Rewrites the manifest under a new engine id and returns the sink ids that were engine-bound
     * before the rewrite, or an empty set if there is no manifest.
     */
    public static Set<String> updateManifestForEngineRename(Path engineDir, String newEngineId) throws IOException {
        Path manifestPath = engineDir.resolve("engine_manifest.json");

        if (!Files.exists(manifestPath)) {
            return Collections.emptySet();
        }

        // The bound sink ids are captured from the old manifest before the rename, so the caller
        // gets the pre-rename set even though the file is then overwritten in place.
        EngineManifest oldManifest = EngineManifest.fromJson(Files.readString(manifestPath));
        Set<String> engineBoundSinkIds = oldManifest.getEngineBoundSinkIds();
        EngineManifest newManifest = oldManifest.withRenamedEngineId(newEngineId);
        Files.writeString(manifestPath, EngineManifest.toJson(newManifest), StandardCharsets.UTF_8);
        return engineBoundSinkIds;
    }

    /**
     * Returns the engine-bound sink ids keyed by flavor, and turns the manifest into one carrying
     * the backfill id, marked as a drain of the id it held before.
     */
    public static Map<String, Set<String>> prepareBackfillManifest(Path engineDir, String backfillEngineId) throws IOException {
        Path manifestPath = engineDir.resolve("engine_manifest.json");
        if (!Files.exists(manifestPath)) {
            return Collections.emptyMap();
        }

        EngineManifest oldManifest = EngineManifest.fromJson(Files.readString(manifestPath));
        String sourceEngineId = oldManifest.getEngineId();
        Map<String, Set<String>> engineBoundSinkIdsByFlavor = oldManifest.getEngineBoundSinkIdsByFlavor();
        // The source id must be read before withRenamedEngineId, because asDrainOf needs the old
        // engine id and the renamed manifest would no longer hold it.
        EngineManifest newManifest = oldManifest.withRenamedEngineId(backfillEngineId).asDrainOf(sourceEngineId);
        Files.writeString(manifestPath, EngineManifest.toJson(newManifest), StandardCharsets.UTF_8);
        return engineBoundSinkIdsByFlavor;
    }

    /**
     * Renames the sink's directory under every non-hidden system-type directory of the engine; an
     * entry whose name starts with a dot is skipped.
     */
    public static void renameSinkDirectories(Path engineDir, String oldSinkName, String newSinkName) throws IOException {
        String normalizedOldSinkDirName = toDirectoryName(oldSinkName);
        String normalizedNewSinkDirName = toDirectoryName(newSinkName);

        try (Stream<Path> systemTypeDirs = Files.list(engineDir)) {
            systemTypeDirs
                .filter(Files::isDirectory)
                .filter(dir -> !dir.getFileName().toString().startsWith("."))
                .forEach(systemTypeDir -> {
                    Path oldSinkDir = systemTypeDir.resolve(normalizedOldSinkDirName);
                    Path newSinkDir = systemTypeDir.resolve(normalizedNewSinkDirName);
                    // A system type with no directory for this sink is skipped without logging.
                    if (!Files.exists(oldSinkDir))  return;

                    if (Files.exists(newSinkDir)) {
                        LOG.warnf("Skipping sink directory rename from '%s' to '%s' because target already exists", oldSinkDir, newSinkDir);
                        return;
                    }
                    try {
                        Files.move(oldSinkDir, newSinkDir);
                        LOG.debugf("Renamed sink directory from '%s' to '%s'", oldSinkDir, newSinkDir);
                    } catch (IOException e) {
                        LOG.errorf("Error renaming sink directory from '%s' to '%s'", oldSinkDir, newSinkDir, e);
                    }
                });
        }
    }

    /**
     * Moves a whole engine tree file by file rather than in one rename. Nothing is merged into an
     * existing target.
     */
    public static void moveEngineDirectory(Path oldDir, Path newDir) throws IOException {
        if (!Files.exists(oldDir)) return;

        if (Files.exists(newDir)) {
            LOG.warnf("Skipping engine directory move from '%s' to '%s' because target already exists",
                    oldDir, newDir);
            return;
        }

        Files.walkFileTree(oldDir, new SimpleFileVisitor<>() {
            @Override
            public @NonNull FileVisitResult preVisitDirectory(@NonNull Path dir, @NonNull BasicFileAttributes attrs) throws IOException {
                // Relativizing the root against itself gives an empty path, so the first call
                // creates newDir itself and later calls mirror each subdirectory.
                Path targetDir = newDir.resolve(oldDir.relativize(dir));
                Files.createDirectories(targetDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult visitFile(@NonNull Path file, @NonNull BasicFileAttributes attrs) throws IOException {
                Path targetFile = newDir.resolve(oldDir.relativize(file));
                // REPLACE_EXISTING only matters inside the fresh tree; the earlier exists check
                // has already refused a pre-existing newDir.
                Files.move(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult postVisitDirectory(@NonNull Path dir, IOException exc) throws IOException {
                // Rethrowing a child's failure stops the walk before the source directory is
                // deleted, so a partly moved tree keeps its unmoved files in the old location.
                if (exc != null) {
                    throw exc;
                }
                // By this point every file and subdirectory below dir has been moved or deleted,
                // so the delete acts on an empty directory.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Renames the sink directory within one system type. It tries an atomic move first and falls
     * back to a plain move where the file system rejects ATOMIC_MOVE.
     */
    public static void renameSinkDirectory(Path engineDir, String systemType, String oldSinkName, String newSinkName) throws IOException {
        String normalizedOldSinkDirName = toDirectoryName(oldSinkName);
        String normalizedNewSinkDirName = toDirectoryName(newSinkName);

        Path systemTypeDir = engineDir.resolve(systemType);
        if (!Files.isDirectory(systemTypeDir))  return;

        Path oldSinkDir = systemTypeDir.resolve(normalizedOldSinkDirName);
        Path newSinkDir = systemTypeDir.resolve(normalizedNewSinkDirName);
        if (!Files.exists(oldSinkDir))  return;

        if (Files.exists(newSinkDir)) {
            LOG.warnf("Skipping sink directory rename from '%s' to '%s' because target already exists", oldSinkDir, newSinkDir);
            return;
        }

        try {
            Files.move(oldSinkDir, newSinkDir, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(oldSinkDir, newSinkDir);
        }

        LOG.debugf("Renamed sink directory from '%s' to '%s'", oldSinkDir, newSinkDir);
    }

    /**
     * Renames a sink id in the manifest for the given flavor signatures only; what happens to
     * other flavors is left to EngineManifest.
     */
    public static void updateManifestForSinkRename(Path engineDir, Set<String> flavorSignatures, String oldSinkId, String newSinkId) throws IOException {
        Path manifestPath = engineDir.resolve("engine_manifest.json");

        if (!Files.exists(manifestPath)) return;

        EngineManifest oldManifest = EngineManifest.fromJson(Files.readString(manifestPath));
        EngineManifest newManifest = oldManifest.withRenamedSinkIdForFlavors(flavorSignatures, oldSinkId, newSinkId);
        Files.writeString(manifestPath, EngineManifest.toJson(newManifest), StandardCharsets.UTF_8);
    }

    public static void deleteSinkDirectory(Path engineDir, String systemType, String sinkName) throws IOException {
        String normalizedSinkName = toDirectoryName(sinkName);

        Path systemTypeDir = engineDir.resolve(systemType);
        if (!Files.isDirectory(systemTypeDir)) {
            return;
        }

        // normalize folds any "." or ".." segments left in the escaped name, and the check below
        // keeps the recursive delete from running on a path that ends up outside systemTypeDir.
        Path sinkDir = systemTypeDir.resolve(normalizedSinkName).normalize();
        if (!sinkDir.startsWith(systemTypeDir)) {
            LOG.warnf("Refusing to delete sink directory outside system type dir: %s", sinkDir);
            return;
        }

        if (!Files.exists(sinkDir)) {
            return;
        }

        deleteRecursively(sinkDir);
        LOG.debugf("Deleted sink directory '%s'", sinkDir);
    }

    /**
     * Removes a sink from the manifest entries of the listed flavor signatures, doing nothing when
     * the manifest does not exist.
     */
    public static void updateManifestForSinkDeletion(Path engineDir, Set<String> flavorSignatures, String sinkId) throws IOException {
        Path manifestPath = engineDir.resolve("engine_manifest.json");
        if (!Files.exists(manifestPath)) {
            return;
        }

        EngineManifest oldManifest = EngineManifest.fromJson(Files.readString(manifestPath));
        EngineManifest newManifest = oldManifest.withRemovedSinkForFlavors(flavorSignatures, sinkId);
        Files.writeString(manifestPath, EngineManifest.toJson(newManifest), StandardCharsets.UTF_8);
    }

    /**
     * Converts a flavor's system type into a filesystem-compatible directory name. Logic that maps flavors to
     * on-disk locations should depend on this method.
     *
     * @param flavor   a <code>PersistentFlavor</code> instance that the underlying directory should represent
     *
     * @return         a filesystem-compatible directory name representing the provided flavor
     */
    public static String toSystemTypeDirName(PersistentFlavor<?> flavor) {
        // A flavor with no system type maps to "undefined". Otherwise, for example, a system type
        // that renders as "Some Type" becomes "some-type" after lowercasing and swapping spaces
        // for hyphens.
        return flavor.systemType()
                     .map(st -> st.toString(Locale.ROOT))
                     .orElse("undefined")
                     .toLowerCase(Locale.ROOT)
                     .replace(" ", "-");
    }

    /**
     * The engine id goes through the same normalization as sink ids, so ids that differ only in
     * case resolve to the same directory.
     */
    public static Path resolveEngineDir(Path rootDir, String engineId) {
        return rootDir.resolve(toDirectoryName(engineId));
    }

    /**
     * Builds engineDir/systemTypeDir/sinkDir, the same layout that the rename and delete helpers
     * above walk.
     */
    public static Path resolveSinkDir(Path engineDir, PersistentFlavor<?> flavor, StorageKey storageKey) {
        return engineDir
                .resolve(toSystemTypeDirName(flavor))
                .resolve(toDirectoryName(storageKey.sinkId()));
    }

    /**
     * Deletes files on the way down and each directory after its contents. A failure inside a
     * directory is rethrown, which stops the walk and leaves the rest of the tree in place.
     */
    public static void deleteRecursively(Path directory) throws IOException {
        if (!Files.exists(directory)) return;

        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public @NonNull FileVisitResult visitFile(@NonNull Path file, @NonNull BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult postVisitDirectory(@NonNull Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Ids are compared case-insensitively by lowercasing with Locale.ROOT, so the result does not
     * vary with the platform's default locale.
     */
    public static String normalizeId(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * Example: "My Sink" becomes "my sink", then "my-sink", and that string is then passed through
     * ResourceUtil.escapeIllegalCharacters.
     */
    public static String toDirectoryName(String id) {
        return ResourceUtil.escapeIllegalCharacters(normalizeId(id).replace(" ", "-"));
    }

}
