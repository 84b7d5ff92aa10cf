package com.garvozo.ignition.gateway.resourcecollection;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;

import jakarta.annotation.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps an in-memory snapshot of the resource tree under rootDir and rebuilds it on request,
 * notifying listeners of each new tree. Scans hold the write lock of a fair read/write lock, so
 * pushes and readers holding the read lock never see a half-swapped tree.
 */
public class ResourceTreeFileWatcher {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final List<ChangeListener> changeListeners = Lists.newCopyOnWriteArrayList();

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Guards against overlapping scans: only the thread that flips this from false to true runs a
     * scan; all others log and skip.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Both stay -1 until the first scan, startup or regular, has finished.
     */
    private final AtomicLong lastScanTimestamp = new AtomicLong(-1L);
    private final AtomicLong lastScanDuration = new AtomicLong(-1L);

    private final ReentrantReadWriteLock scanLock = new ReentrantReadWriteLock(true);

    private final Timer scanTimer = new Timer();

    private final Path rootDir;
    private final ExecutorService executor;
    private final String manifestFilename;
    private final Encoder encoder;

    /**
     * The in-memory file tree. Use {@link #getFileTree()} to retrieve atomically.
     */
    private ResourceCollectionFileTree fileTree;

    /**
     * One pending future shared by everyone who asked for the next scan. It is null when no scan
     * is requested, and it is read and written only while synchronized on this.
     */
    private CompletableFuture<Void> scanNotifier;

    public ResourceTreeFileWatcher(Path rootDir, ExecutorService executor, String manifestFilename, Encoder encoder) {
        this.rootDir = rootDir;
        this.executor = executor;
        this.manifestFilename = manifestFilename;
        this.encoder = encoder;
    }

    /**
     * Builds the first tree only once; later calls, or calls after a failed first build, return
     * the current tree, which may be null if creation threw.
     */
    public ResourceCollectionFileTree startup() {
        scanLock.writeLock().lock();
        try {
            if (running.compareAndSet(false, true)) {
                long t = System.nanoTime();
                try (Timer.Context ignored = scanTimer.time()) {
                    fileTree = ResourceCollectionFileTree.create(rootDir, manifestFilename, encoder);
                } finally {
                    long delta = System.nanoTime() - t;
                    long deltaMillis = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Startup scan {} finished in {}ms", rootDir, deltaMillis);
                    }

                    // Recorded in finally, so a failed startup scan still updates the duration and
                    // timestamp.
                    lastScanDuration.set(deltaMillis);
                    lastScanTimestamp.set(System.currentTimeMillis());
                }
            }

            return fileTree;
        } finally {
            scanLock.writeLock().unlock();
        }
    }

    public void shutdown() {
        running.set(false);
    }

    /**
     * Does nothing unless running is set, so calls before startup() or after shutdown() are
     * skipped.
     */
    void scan() {
        // NOTE: After startup() finishes successfully we are guaranteed to have a valid fileTree

        if (running.get() && scanning.compareAndSet(false, true)) {
            logger.trace("Acquiring scan lock...");

            // Taken after winning the scanning flag, so at most one thread ever waits here for the
            // write lock.
            scanLock.writeLock().lock();

            long startTime = System.nanoTime();

            try (Timer.Context ignored = scanTimer.time()) {
                logger.debug("Scanning...");

                // NOTE: This could throw an exception, currently we will not catch it
                // The calling code should catch any exceptions
                ResourceCollectionFileTree newTree = ResourceCollectionFileTree.create(rootDir, manifestFilename, encoder);

                Set<String> newDigestSet = newTree.getDigestSet();

                // compute deltas with previous tree, if not first scan
                if (fileTree != null) {
                    Set<String> prevDigestSet = fileTree.getDigestSet();

                    Set<String> added = Sets.difference(newDigestSet, prevDigestSet);
                    Set<String> removed = Sets.difference(prevDigestSet, newDigestSet);

                    if (logger.isTraceEnabled()) {
                        logger.trace("Digests added: {}", added);
                        logger.trace("Digests removed: {}", removed);
                    }

                    // Deletes the stored copy under .resources for every digest no longer
                    // referenced by the new tree. A failed delete is logged and does not stop the
                    // scan.
                    removed.forEach(digest -> {
                        Path p = rootDir.resolve(".resources").resolve(digest);

                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception ex) {
                            logger.error("Unable to delete resource copy: {}", p, ex);
                        }
                    });
                }

                if (logger.isTraceEnabled()) {
                    logger.trace("Digest count: {}", newDigestSet.size());
                }

                // Captured before the swap so listeners get both the old and the new tree; on the
                // first scan the old tree is null.
                ResourceCollectionFileTree previousTree = fileTree;

                // make tree visible
                fileTree = newTree;

                // notify listeners
                changeListeners.forEach(l -> {
                    // Each listener is isolated, so one that throws cannot stop the others from
                    // being notified or abort the scan.
                    try {
                        l.onTreeChanged(previousTree, newTree);
                    } catch (Throwable t) {
                        logger.warn("A ChangeListener in ResourceTreeFileWatcher threw an unexpected exception.", t);
                    }
                });
            } finally {
                logger.trace("Releasing scan lock");
                scanLock.writeLock().unlock();
                // The flag is cleared only after the lock is released, so a new scan cannot start
                // while this one still holds the lock. Waiters are notified even when the scan
                // threw.
                scanning.set(false);

                notifyScanComplete();

                long delta = System.nanoTime() - startTime;
                long deltaMillis = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);

                if (logger.isDebugEnabled()) {
                    logger.debug("Scan {} finished in {}ms", rootDir, deltaMillis);
                }

                lastScanDuration.set(deltaMillis);
                lastScanTimestamp.set(System.currentTimeMillis());
            }
        } else {
            logger.debug("Skipping resource collection directory scan");
            if (!running.get()) {
                notifyScanComplete();
            }
        }
    }

    /**
     * Completes and clears the shared future, so the next requestScan() starts a fresh one.
     * Requests made before this point all resolve together.
     */
    private void notifyScanComplete() {
        synchronized (this) {
            if (scanNotifier != null) {
                logger.debug("Notifying futures a scan has completed");

                try {
                    scanNotifier.complete(null);
                } catch (Exception e) {
                    logger.debug("Error completing scan notification", e);
                }

                scanNotifier = null;
            }
        }
    }

    void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    void removeChangeListener(ChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    /**
     * Pushes share the read lock, so they may run alongside each other but never during a scan.
     */
    Lock getPushLock() {
        return scanLock.readLock();
    }

    Lock getScanLock() {
        return scanLock.writeLock();
    }

    public Timer getScanTimer() {
        return scanTimer;
    }

    /**
     * Returns a future that completes when the next scan finishes. It is built with allOf, so
     * callers cannot complete the shared notifier themselves.
     */
    CompletableFuture<Void> requestScan() {
        CompletableFuture<Void> result;
        synchronized (this) {
            // if a scan is not currently requested, then create the notifier futures.
            // any request made while a scan is queued up will share the same futures
            // and will be notified with everyone else who requested it
            if (scanNotifier == null) {
                scanNotifier = new CompletableFuture<>();
            }

            result = CompletableFuture.allOf(scanNotifier);
        }

        // If we are not scanning now, then submit the task to be scanned
        if (!scanning.get()) {
            executor.submit(this::scan);
        } else {
            logger.debug("Requested a manual scan while one was already in progress");
        }

        return result;
    }

    /**
     * Null until startup() or a scan has produced a tree.
     */
    @Nullable
    ResourceCollectionFileTree getFileTree() {
        scanLock.readLock().lock();
        try {
            return fileTree;
        } finally {
            scanLock.readLock().unlock();
        }
    }

    interface ChangeListener {

        void onTreeChanged(ResourceCollectionFileTree previousTree, ResourceCollectionFileTree newTree);
    }

    /**
     * Scan the contents of the file tree synchronously. This will block the calling thread until the scan is complete.
     * To avoid deadlocks, pass in a Runnable {@code onScanBegin} that will be run after the state of the watcher is
     * updated to be "scanning" but <strong>before</strong> the scan is performed.
     *
     * @param onScanBegin a Runnable that is run after this watcher is capable of initializing a scan but before the scan
     *                    begins. Must not be {@code null}.
     */
    void scanSynchronous(Runnable onScanBegin) {
        // Fails fast if a scan is requested or running, and claims the notifier so a concurrent
        // requestScan() joins this scan instead of creating its own future.
        synchronized (this) {
            if (scanNotifier != null || scanning.get()) {
                throw new IllegalStateException("A scan is already in progress");
            }

            scanNotifier = new CompletableFuture<>();
        }

        // Runs outside the monitor and before the scan takes its lock, so the caller can release
        // locks it holds and avoid a deadlock.
        onScanBegin.run();
        scan();
    }

    /**
     * True from the moment a scan is requested until it completes, not only while a scan is
     * executing.
     */
    synchronized boolean isScanActive() {
        return scanNotifier != null || scanning.get();
    }

    long getLastScanTimestamp() {
        return lastScanTimestamp.get();
    }

    long getLastScanDuration() {
        return lastScanDuration.get();
    }
}
