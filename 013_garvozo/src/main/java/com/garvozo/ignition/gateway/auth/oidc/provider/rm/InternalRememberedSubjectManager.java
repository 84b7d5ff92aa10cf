/*
 * Keeps remembered subjects in one in-memory table guarded by its own monitor and mirrors that
 * table to a JSON file in the background. Each successful put or remove, and each reap that drops
 * entries, calls save. save hands write to the worker, and write snapshots the table under the
 * file lock and replaces the file. startup must run first to load saved entries and schedule the
 * reaper. shutdown stops both executors given to the constructor and writes once more on the
 * calling thread, so those executors should serve only this manager. Reads skip subjects that are
 * not valid at the clock's instant, and expired ones stay in the table until reaped.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.InstantSource;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * The remembered subjects of the internal identity providers. They are held in memory (rows are
 * IdP names, columns remembered subject IDs) and saved as an {@link InternalRememberedSubjectCollection}
 * in JSON to a file in the given directory: read at startup, written by the worker after every
 * change. The scheduler drops expired subjects once an hour.
 */
public class InternalRememberedSubjectManager implements RememberedSubjectManager {

    /**
     * The temporary file is this name plus ".tmp", in the same directory.
     */
    static final String FILE_NAME = "internal-remembered-subjects.json";

    /**
     * Used as both the first delay and the period; startup reaps once itself, so the first
     * scheduled run comes an hour later.
     */
    private static final long REAPER_PERIOD_MINUTES = 60;

    private final LoggerEx log;
    private final InstantSource clock;
    /**
     * Used only to time startup; its values are converted from nanoseconds.
     */
    private final LongSupplier ticker;
    private final Gson gson;
    private final Path file;
    private final ExecutorService worker;
    private final ScheduledExecutorService scheduler;

    /**
     * HashBasedTable is not thread-safe, so every access synchronizes on this table.
     */
    private final Table<String, String, RememberedSubject> subjects = HashBasedTable.create();
    /**
     * Serializes writes so the worker and shutdown never write the temporary file at the same
     * time.
     */
    private final Object fileLock = new Object();
    /**
     * Guarded by this object's monitor in both startup and shutdown.
     */
    private ScheduledFuture<?> reaper;

    public InternalRememberedSubjectManager(LoggerEx log,
                                            InstantSource clock,
                                            LongSupplier ticker,
                                            Gson gson,
                                            Path parentDir,
                                            ExecutorService worker,
                                            ScheduledExecutorService scheduler) {
        this.log = Objects.requireNonNull(log, "log cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
        this.file = Objects.requireNonNull(parentDir, "parentDir cannot be null").resolve(FILE_NAME);
        this.worker = Objects.requireNonNull(worker, "worker cannot be null");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler cannot be null");
    }

    /**
     * Reads the saved subjects (a missing or unreadable file leaves none), drops the expired ones
     * and schedules the reaper.
     */
    public void startup() {
        long start = ticker.getAsLong();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // The file is parsed in full before putAll, so a bad file adds nothing, and a null
                // result leaves the table as it was.
                InternalRememberedSubjectCollection saved = gson.fromJson(reader, InternalRememberedSubjectCollection.class);
                if (saved != null) {
                    synchronized (subjects) {
                        // Merges rather than replaces: entries already present stay unless a saved
                        // one has the same IdP name and id.
                        subjects.putAll(saved.rememberedSubjects());
                    }
                }
            } catch (Exception e) {
                log.errorf("Unable to read remembered subjects from '%s'", file, e);
            }
        }
        // Drops subjects that expired while the gateway was stopped, and rewrites the file if any
        // were dropped.
        reap();
        synchronized (this) {
            reaper = scheduler.scheduleAtFixedRate(this::reap, REAPER_PERIOD_MINUTES, REAPER_PERIOD_MINUTES, TimeUnit.MINUTES);
        }
        log.debugf("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(ticker.getAsLong() - start));
    }

    /**
     * Stops the reaper, writes the subjects a last time and stops the worker and the scheduler.
     */
    public void shutdown() {
        synchronized (this) {
            if (reaper != null) {
                // With false, a reap that is already running finishes before the task stops.
                reaper.cancel(false);
                reaper = null;
            }
        }
        scheduler.shutdown();
        worker.shutdown();
        try {
            // Queued writes still run after shutdown; this waits for them for up to ten seconds.
            worker.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the final write below still happens.
            Thread.currentThread().interrupt();
        }
        // Runs on the calling thread under the file lock, so it cannot overlap a worker write that
        // is still running, and it captures the latest state even if queued writes timed out. A
        // save after this point is rejected and only logged.
        write();
    }

    @Override
    public ImmutableMap<String, RememberedSubject> getRememberedSubjects(String idpName) {
        ImmutableMap.Builder<String, RememberedSubject> builder = ImmutableMap.builder();
        synchronized (subjects) {
            // The row view is read under the lock and copied into an immutable map, so the result
            // does not follow later changes.
            subjects.row(idpName).forEach((id, subject) -> {
                if (subject.isValid(clock)) {
                    builder.put(id, subject);
                }
            });
        }
        return builder.build();
    }

    @Override
    public Optional<RememberedSubject> getRememberedSubject(String idpName, String id) {
        synchronized (subjects) {
            return Optional.ofNullable(subjects.get(idpName, id)).filter(subject -> subject.isValid(clock));
        }
    }

    @Override
    public Optional<RememberedSubject> putRememberedSubjectIfAbsent(String idpName, String id, RememberedSubject rememberedSubject) {
        Objects.requireNonNull(rememberedSubject, "rememberedSubject cannot be null");
        synchronized (subjects) {
            // An existing entry is returned even when it is no longer valid, unlike the getters. A
            // new subject for that id is therefore refused until the old entry is reaped or
            // removed.
            RememberedSubject previous = subjects.get(idpName, id);
            if (previous != null) {
                return Optional.of(previous);
            }
            subjects.put(idpName, id, rememberedSubject);
        }
        // Called outside the table lock, so queuing the write never holds the lock that write
        // itself takes.
        save();
        return Optional.empty();
    }

    @Override
    public Optional<RememberedSubject> removeRememberedSubject(String idpName, String id) {
        RememberedSubject removed;
        synchronized (subjects) {
            removed = subjects.remove(idpName, id);
        }
        // A missing entry changes nothing, so no write is queued.
        if (removed != null) {
            save();
        }
        return Optional.ofNullable(removed);
    }

    @Override
    public boolean removeRememberedSubject(String idpName, String id, RememberedSubject rememberedSubject) {
        synchronized (subjects) {
            // Removes only when the stored subject equals the given one; a null subject never
            // matches.
            if (rememberedSubject == null || !rememberedSubject.equals(subjects.get(idpName, id))) {
                return false;
            }
            subjects.remove(idpName, id);
        }
        save();
        return true;
    }

    private void reap() {
        int removed = 0;
        synchronized (subjects) {
            // The cell-set iterator is used so entries can be removed while iterating the table.
            var it = subjects.cellSet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue().isExpired(clock)) {
                    it.remove();
                    removed++;
                }
            }
        }
        log.debugf("Reaper removed %d expired remembered subjects", removed);
        if (removed > 0) {
            save();
        }
    }

    private void save() {
        try {
            // Every change queues its own write, and each write snapshots the table when it runs,
            // so a later write holds the same or a newer state.
            worker.execute(this::write);
        } catch (Exception e) {
            // the worker is stopped once shutting down; shutdown() writes a last time itself
            log.debug("Remembered subjects not written: worker stopped", e);
        }
    }

    /**
     * Writes the current subjects to a temporary file and moves it over the file, so a reader
     * never sees half a file. The subjects are taken under the file lock, so the last write holds
     * the last state.
     */
    private void write() {
        // Locks are always taken as the file lock, then the table; no caller holds the table lock
        // while waiting for the file lock.
        synchronized (fileLock) {
            InternalRememberedSubjectCollection collection;
            synchronized (subjects) {
                // The table is copied so that serializing and disk I/O happen without blocking
                // readers of the table.
                collection = new InternalRememberedSubjectCollection(ImmutableTable.copyOf(subjects));
            }
            try {
                Files.createDirectories(file.getParent());
                Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
                try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    gson.toJson(collection, InternalRememberedSubjectCollection.class, writer);
                }
                // If the file system cannot move atomically, Files.move throws, the error is
                // logged and the old file stays.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                // Errors are logged and not rethrown: the previous file stays, and the next change
                // writes again.
                log.errorf("Unable to write remembered subjects to '%s'", file, e);
            }
        }
    }
}
