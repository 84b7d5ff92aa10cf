/*
 * Wraps a kernel to count failed logins per lowercased username and report a lockout once more
 * than maxAttempts failures fall inside the rate-limit window. Each name maps to an immutable list
 * of attempt times in a synchronized map. notifyFailedAttempt drops expired times and appends the
 * current one. isLockedOut prunes the list and removes the entry once it is empty. After startup,
 * a maintenance cycle repeats every window length: a scheduled task hands off to the gateway
 * executor, which runs isLockedOut over every known name and then schedules the next cycle.
 * shutdown stops the cycle and discards all counts.
 */
package com.garvozo.ignition.gateway.user;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public class LockoutTrackingUserSourceProfileKernel extends UserSourceProfileKernelWrapper {

    /**
     * Guarded by the tracker monitor; Collections.synchronizedMap locks on itself, so holding
     * tracker also blocks the map's own operations during state checks.
     */
    @GuardedBy("tracker")
    private ScheduledFuture<?> scheduledMaintenance;

    private final long maxAttempts;
    private final long rateLimitWindowMs;

    /**
     * Values hold attempt times in milliseconds, oldest first, since each new time is appended at
     * the end.
     */
    private final Map<String, ImmutableList<Long>> tracker =
        Collections.synchronizedMap(new HashMap<>());

    private enum State { NEW, RUNNING, STOPPED }

    @GuardedBy("tracker")
    private State state = State.NEW;


    LockoutTrackingUserSourceProfileKernel(UserSourceProfileKernel kernel, long maxAttempts, long rateLimitWindowMinutes) {
        super(kernel);
        this.maxAttempts = maxAttempts;
        // Stored in milliseconds for comparison with currentTimeMillis; 5 minutes gives 300000.
        this.rateLimitWindowMs = TimeUnit.MINUTES.toMillis(rateLimitWindowMinutes);
    }

    // This method is used whenever an attempt is registered against a user.
    private ImmutableList<Long> updateWithNewAttempt(String user, @Nullable ImmutableList<Long> pastAttempts) {
        // The unused user parameter fits the key-and-old-value shape Map.compute passes. With
        // maxAttempts 3, four quick failures give lists of sizes 1, 2, 3 and then 4, and only the
        // fourth exceeds the limit.
        long now = System.currentTimeMillis();
        if (pastAttempts == null) {
            return ImmutableList.of(now);
        } else {
            // At most maxAttempts earlier in-window times are kept before now is appended, so a
            // list never exceeds maxAttempts + 1 entries however many failures arrive.
            return pastAttempts.stream()
                .filter(pastAttempt -> now - pastAttempt < rateLimitWindowMs)
                .limit(maxAttempts)
                .collect(ImmutableList::builder, ImmutableList.Builder::add,
                    (a,b) -> ImmutableList.builder().addAll(a.build()).addAll(b.build()))
                .add(now)
                .build();
        }
    }

    // This method is used to see if a user is locked out and will run against all users on maintenance ticks.
    @Nullable
    private ImmutableList<Long> update(String user, @Nullable ImmutableList<Long> pastAttempts) {
        long now = System.currentTimeMillis();
        if (pastAttempts == null) {
            // An unknown name stays absent, so checking a user with no failures adds no map entry.
            return null;
        } else {
            // we use limit(max + 1) because we want to know if the user is locked out (attempts > max)
            // but if we use limit(max), we can't tell the difference
            ImmutableList<Long> updated = pastAttempts.stream()
                .filter(pastAttempt -> now - pastAttempt < rateLimitWindowMs)
                .limit(maxAttempts + 1)
                .collect(ImmutableList.toImmutableList());

            // returning null removes the entry once no attempts remain in the window
            if (updated.isEmpty()) {
                return null;
            } else {
                return updated;
            }
        }
    }

    private void scheduleNextMaintenance() {
        synchronized (tracker) {
            if (state == State.RUNNING) {
                GatewayContext gatewayContext = getContext();
                ScheduledExecutorService scheduledExecutorService = gatewayContext.getScheduledExecutorService();
                // One shot per cycle; executeMaintenanceInternal reschedules after each pass, so
                // the cycle lasts until state leaves RUNNING.
                scheduledMaintenance = scheduledExecutorService.schedule(this::executeMaintenance, rateLimitWindowMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void executeMaintenance() {
        synchronized (tracker) {
            if (state == State.RUNNING) {
                GatewayContext gatewayContext = getContext();
                ExecutorService executorService = gatewayContext.getExecutorService();
                // The pass over all users runs on the general executor, not the scheduler thread.
                executorService.execute(this::executeMaintenanceInternal);
            }
        }
    }

    private void executeMaintenanceInternal() {
        synchronized (tracker) {
            if (state == State.RUNNING) {
                // Create a copy of keyset because the act of calling isLockedOut will mutate the keys.
                new HashSet<>(tracker.keySet()).forEach(this::isLockedOut);
            }
        }

        // Called after releasing the lock; it re-checks state, so a shutdown between the pass and
        // this call ends the cycle.
        scheduleNextMaintenance();
    }

    @Override
    public boolean notifyFailedAttempt(String user) {
        // Lowercasing makes "Bob" and "bob" share one counter; a null name stays null.
        user = StringUtils.lowerCase(user);

        // compute runs under the map's lock, so concurrent failures for one user each see the
        // previous list. This returns true on the call that pushes the count past maxAttempts and
        // on every later in-window failure.
        return tracker.compute(user, this::updateWithNewAttempt).size() > maxAttempts;
    }

    @Override
    public boolean isLockedOut(String user) {
        user = StringUtils.lowerCase(user);

        // Besides answering, this prunes expired times and drops the entry when none remain, which
        // is what maintenance relies on.
        ImmutableList<Long> attempts = tracker.compute(user, this::update);
        if (attempts == null) {
            return false;
        } else {
            return attempts.size() > maxAttempts;
        }
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);

        synchronized (tracker) {
            // State is set first because scheduleNextMaintenance only schedules while RUNNING.
            state = State.RUNNING;
            scheduleNextMaintenance();
        }
    }

    @Override
    public void shutdown() {
        synchronized (tracker) {
            state = State.STOPPED;
            if (scheduledMaintenance != null) {
                // cancel(false) does not interrupt a pass already running; that pass finds STOPPED
                // under the lock and neither prunes nor reschedules.
                scheduledMaintenance.cancel(false);
                scheduledMaintenance = null;
            }
            tracker.clear();
        }

        // The wrapped kernel is shut down last, mirroring startup, which starts it first.
        super.shutdown();
    }
}
