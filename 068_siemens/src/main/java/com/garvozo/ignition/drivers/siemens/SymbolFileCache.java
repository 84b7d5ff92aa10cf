package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.milo.opcua.sdk.server.Lifecycle;

/**
 * Manages on-disk caching of PLC symbol file bytes.
 *
 * <p>Owns a per-device subdirectory under a caller-provided parent. Lifecycle:
 * <ul>
 *   <li>{@link #startup()} creates the subdirectory and deletes any file matching
 *       {@code plc-symbols-*.agl} ({@link #ORPHAN_GLOB}) inside it.</li>
 *   <li>{@link #write(FragileConsumer)} runs the caller's writer to a staging path
 *       and atomically renames it onto the stable cache path.</li>
 *   <li>{@link #clear()} deletes the cache file.</li>
 *   <li>{@link #open()} returns a {@link Snapshot} over the current cache file (empty if absent),
 *       backed by an open {@link FileChannel}.</li>
 *   <li>{@link #shutdown()} disables the cache and best-effort deletes the files in the subdirectory
 *       and then the subdirectory itself.</li>
 * </ul>
 */
public final class SymbolFileCache implements Lifecycle {

    /** Stable post-rename cache file name. */
    private static final String CACHED_NAME = "plc-symbols-cached.agl";

    /** Staging file name written to before the atomic rename onto {@link #CACHED_NAME}, in the same directory. */
    private static final String STAGING_NAME = "plc-symbols-cached-staging.agl";

    /** Glob for orphan files to sweep on {@link #startup()}. Matches both {@link #CACHED_NAME} and {@link #STAGING_NAME}. */
    private static final String ORPHAN_GLOB = "plc-symbols-*.agl";

    private final Path tempDir;
    private final Path cachePath;
    private final Path stagingPath;
    private final LoggerEx logger;

    private final AtomicBoolean disabled = new AtomicBoolean();

    public SymbolFileCache(Path parentTempDir, String deviceName) {
        Objects.requireNonNull(parentTempDir, "parentTempDir");
        Objects.requireNonNull(deviceName, "deviceName");

        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(String.format("drivers.SiemensSymbolic.%s", SymbolFileCache.class.getSimpleName()));

        this.tempDir = parentTempDir.resolve(buildSubdirName(deviceName));
        this.cachePath = tempDir.resolve(CACHED_NAME);
        this.stagingPath = tempDir.resolve(STAGING_NAME);
    }

    /**
     * Best-effort creates the per-device subdirectory and sweeps orphan {@code plc-symbols-*.agl}
     * files matching {@link #ORPHAN_GLOB}. On I/O failure logs a warning and
     * trips the {@link #disabled} flag rather than throwing.
     */
    @Override
    public void startup() {
        try {
            Files.createDirectories(tempDir);
            // Files matching the glob are removed from an earlier run, including a previous cache
            // file, so no stale symbols are read before the first write.
            sweepOrphans();
        } catch (IOException e) {
            logger.warnf("Failed to initialize symbol-file cache directory: %s; cache disabled", tempDir, e);
            // Once disabled the cache is never re-enabled; write, clear and open all turn into
            // no-ops.
            disabled.set(true);
        }
    }

    @Override
    public void shutdown() {
        // Disable is set before deleting anything so that a concurrent write sees it at its second
        // check and discards its staging file instead of renaming it.
        disabled.set(true);
        // Delete the files first; the directory can only be removed once it is empty.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir)) {
            for (Path child : stream) {
                try {
                    Files.deleteIfExists(child);
                } catch (IOException childEx) {
                    logger.debug("Failed to delete file in symbol cache subdir: " + child, childEx);
                }
            }
        } catch (IOException dirEx) {
            logger.debugf("Failed to enumerate symbol cache subdir on shutdown: %s", tempDir, dirEx);
        }
        try {
            // This fails if a file could not be deleted above or one was added after the listing;
            // the failure is only logged.
            Files.deleteIfExists(tempDir);
        } catch (IOException mopupEx) {
            logger.debugf("Failed to delete symbol cache subdir on shutdown: %s", tempDir, mopupEx);
        }
    }

    /**
     * Run {@code writer} to the staging path, then atomically rename the staging
     * file onto the stable cache path. Does nothing when the cache is disabled.
     *
     * <p>On any writer exception, or when the cache was disabled while writing, the staging file
     * is removed. Disable is checked both at entry and immediately before the rename.
     */
    public void write(FragileConsumer<Path, Exception> writer) throws Exception {
        Objects.requireNonNull(writer, "writer");
        if (disabled.get()) {
            return;
        }

        try {
            writer.accept(stagingPath);
        } catch (Exception e) {
            try {
                // The staging file is removed before rethrowing so that a half-written file is
                // never renamed by a later call; a delete failure rides along as suppressed rather
                // than hiding the writer's exception.
                Files.deleteIfExists(stagingPath);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        // A writer may return without creating the staging file; then there is nothing to rename,
        // and a shutdown that began while the writer ran must not leave a new cache file behind.
        if (disabled.get() || !Files.exists(stagingPath)) {
            try {
                Files.deleteIfExists(stagingPath);
            } catch (IOException e) {
                logger.debug("Failed to delete staging file: " + stagingPath, e);
            }
            return;
        }
        try {
            // The staging file shares the cache file's directory, so the atomic rename can replace
            // the old cache without a reader ever seeing a partly written file. A move that cannot
            // be done atomically fails instead of copying.
            Files.move(stagingPath, cachePath, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.deleteIfExists(stagingPath);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            // A failure while the cache has been disabled in the meantime is swallowed;
            // everything else still throws.
            if (disabled.get()) {
                return;
            }
            throw e;
        }
    }

    /**
     * Logs a failed attempt to cache the PLC symbols.
     */
    void logCacheFailure(Throwable e) {
        logger.warn("Failed to cache PLC symbols to temp file", e);
    }

    /**
     * Delete the cache file (if present). No-op when disabled.
     */
    public void clear() {
        if (disabled.get()) {
            return;
        }
        try {
            Files.deleteIfExists(cachePath);
        } catch (IOException e) {
            logger.debug("Failed to delete cached symbol file: " + cachePath, e);
        }
    }

    /**
     * Snapshot the current cache file into an {@link InputStream}. {@link Optional#empty()} when the
     * cache is disabled, the file does not exist, or the open fails.
     */
    public Optional<Snapshot> open() {
        if (disabled.get()) {
            return Optional.empty();
        }
        FileChannel channel = null;
        try {
            // A missing cache file throws here and is treated as "no snapshot". On Unix-like
            // systems an open channel keeps reading the old contents even after a later rename
            // replaces the file.
            channel = FileChannel.open(cachePath, StandardOpenOption.READ);
            // The size is read once at open and is not updated if the file changes afterwards.
            long size = channel.size();
            InputStream in = Channels.newInputStream(channel);
            // From here the caller owns the channel and must close the snapshot.
            return Optional.of(new Snapshot(in, size, logger));
        } catch (IOException e) {
            if (channel != null) {
                try {
                    // The channel is closed only if creating the stream or the snapshot fails; on
                    // success, closing it becomes the snapshot's job.
                    channel.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            logger.debug("Failed to snapshot cached symbol file: " + cachePath, e);
            return Optional.empty();
        }
    }

    /** Delete any orphan files in the cache directory. Best-effort. */
    private void sweepOrphans() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir, ORPHAN_GLOB)) {
            for (Path orphan : stream) {
                try {
                    Files.deleteIfExists(orphan);
                } catch (IOException e) {
                    logger.debug("Failed to delete orphan symbol file: " + orphan, e);
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to sweep orphan symbol files in: " + tempDir, e);
        }
    }

    static String buildSubdirName(String deviceName) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // the result is always a single path segment.
        String sanitized = deviceName.replaceAll("[^A-Za-z0-9_-]", "_");
        if (sanitized.isEmpty()) {
            // Only an empty device name gives an empty result; it becomes "_" so the directory
            // name never has two adjacent hyphens with nothing between them.
            sanitized = "_";
        }
        // The hash is taken over the unsanitized name, so names that sanitize alike get different
        // directories; for example "a.b" and "a b" both become "a_b" but keep separate suffixes.
        return "siemens-symbols-" + sanitized + "-" + hash8(deviceName);
    }

    /** Hex of the first four bytes of the SHA-256 digest of {@code input}. */
    private static String hash8(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes(StandardCharsets.UTF_8));
            // Four bytes give eight lowercase hex characters.
            return HexFormat.of().formatHex(bytes, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Snapshot of a cached symbol file, reading through an open file channel.
     *
     * <p>{@link #close()} closes the underlying stream at most once.
     */
    public static final class Snapshot implements AutoCloseable {

        private final InputStream in;
        private final long size;
        private final LoggerEx logger;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private Snapshot(InputStream in, long size, LoggerEx logger) {
            this.in = in;
            this.size = size;
            this.logger = logger;
        }

        public InputStream inputStream() {
            return in;
        }

        public long size() {
            return size;
        }

        @Override
        public void close() {
            // Only the first call closes the stream, so a second close, whether explicit or from
            // try-with-resources, does nothing.
            if (closed.compareAndSet(false, true)) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.debug("Failed to close snapshot stream", e);
                }
            }
        }
    }
}
