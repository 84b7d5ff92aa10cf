/*
 * Keeps a current ProjectFileTree by rebuilding it on a timer. startup() builds the first tree and
 * starts a scan chain. Each scan runs on the executor after a delay on the scheduler: it builds a
 * new tree, deletes copies whose digests are gone, swaps in the new tree, tells listeners, then
 * schedules the next scan in the same chain. scanLock serializes startup and scans, and shutdown()
 * only clears the running flag, so a pending scan ends the chain when it next runs.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically rescans the projects directory, rebuilds the {@link ProjectFileTree}, removes
 * resource copies that are no longer referenced and notifies registered listeners.
 */
public class ProjectFileWatcher {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Read and replaced only while scanLock is held.
     */
    private ProjectFileTree projectTree;

    /**
     * Copy-on-write, so listeners can be added or removed while a scan is iterating over them.
     */
    private final List<ChangeListener> changeListeners = Lists.newCopyOnWriteArrayList();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Identifies the current scan chain; each startup begins a new one and older chains end.
     */
    private final AtomicLong scanChain = new AtomicLong();
    /**
     * Fair, so waiting threads get the lock in arrival order; getScanLock hands it out to callers.
     */
    private final ReentrantLock scanLock = new ReentrantLock(true);

    private final Path projectsDir;
    private final Duration scanFrequency;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduler;

    ProjectFileWatcher(
        Path                     projectsDir,
        Duration                 scanFrequency,
        ExecutorService          executor,
        ScheduledExecutorService scheduler) {

        this.projectsDir = projectsDir;
        this.scanFrequency = scanFrequency;
        this.executor = executor;
        this.scheduler = scheduler;
    }

    /**
     * Only a call made while not running builds a tree and begins a new chain; later calls just
     * return the current tree. After a shutdown, a new startup bumps the chain, so a scan still
     * queued from the old run returns without doing any work.
     */
    public ProjectFileTree startup() {
        scanLock.lock();
        try {
            if (running.compareAndSet(false, true)) {
                scanChain.incrementAndGet();
                projectTree = ProjectFileTree.create(projectsDir);
                maybeScheduleScan();
            }

            return projectTree;
        } finally {
            scanLock.unlock();
        }
    }

    public void shutdown() {
        // Queued tasks aren't cancelled; each one checks the flag when it runs and then stops
        // rescheduling.
        running.set(false);
    }

    /**
     * Runs a scan now in the current chain, so its finally block also schedules a follow-up scan
     * in that chain when the frequency is nonzero.
     */
    void scanProjectsDir() {
        scanProjectsDir(scanChain.get());
    }

    private void scanProjectsDir(long chain) {
        // Returning here, before the finally block, ends the self-rescheduling chain, including
        // a chain left over from before a restart.
        if (!running.get() || chain != scanChain.get()) {
            return;
        }

        logger.debug("Acquiring scan lock...");
        // Blocks until any other scan or startup has finished.
        scanLock.lock();

        // Taken after the lock is acquired, so the logged time leaves out the wait.
        long startNanos = System.nanoTime();

        try {
            logger.debug("Scanning...");

            ProjectFileTree newTree = ProjectFileTree.create(projectsDir);
            Set<String> newDigestSet = newTree.getDigestSet();

            if (projectTree != null) {
                Set<String> prevDigestSet = projectTree.getDigestSet();

                // Copies are named by content, so a digest present in both trees keeps its copy
                // even if the file moved between folders.
                Set<String> added = Sets.difference(newDigestSet, prevDigestSet);
                Set<String> removed = Sets.difference(prevDigestSet, newDigestSet);

                logger.debug("Digests added: " + added);
                logger.debug("Digests removed: " + removed);

                removed.forEach(digest -> {
                    Path p = projectsDir.resolve(".resources").resolve(digest);

                    if (!p.toFile().delete()) {
                        logger.error("Unable to delete resource copy: " + p);
                    }
                });

            }

            logger.debug("Digest count: " + newDigestSet.size());

            // Captured before the swap so listeners receive both trees.
            ProjectFileTree previousTree = projectTree;
            projectTree = newTree;

            changeListeners.forEach(l -> {
                try {
                    l.onProjectTreeChanged(previousTree, newTree);
                } catch (Throwable t) {
                    logger.warn("A ChangeListener in ProjectFileWatcher threw an unexpected exception.", t);
                }
            });
        } finally {
            logger.debug("Releasing scan lock");
            scanLock.unlock();

            // Scheduling happens in finally, after unlocking, so a failed scan still keeps the
            // chain going, and the next scan comes at least scanFrequency after this point.
            maybeScheduleScan(chain);

            long deltaNanos = System.nanoTime() - startNanos;
            long deltaMillis = TimeUnit.MILLISECONDS.convert(deltaNanos, TimeUnit.NANOSECONDS);

            logger.debug("Scan finished in " + deltaMillis + "ms");
        }
    }

    private void maybeScheduleScan() {
        maybeScheduleScan(scanChain.get());
    }

    private void maybeScheduleScan(long chain) {
        // A zero frequency turns off automatic scans entirely. The scheduler thread only hands
        // each scan to the executor, so no scan runs on the scheduler thread itself.
        if (!scanFrequency.isZero()) {
            scheduler.schedule(
                () -> executor.submit(() -> scanProjectsDir(chain)),
                scanFrequency.toMillis(),
                TimeUnit.MILLISECONDS);
        }
    }

    void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    void removeChangeListener(ChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    /**
     * Lets callers hold off scans and startup while they work with the current tree.
     */
    ReentrantLock getScanLock() {
        return scanLock;
    }


    interface ChangeListener {

        /**
         * Called after each scan with the previous and the newly built project tree.
         *
         * @param previousTree the previous version of the tree.
         * @param currentTree  the latest version of the tree.
         */
        void onProjectTreeChanged(ProjectFileTree previousTree, ProjectFileTree currentTree);

    }

}
