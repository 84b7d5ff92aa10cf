package com.garvozo.ignition.gateway.user;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.ServletRequest;

import java.time.Clock;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Decorates a {@link UserSourceProfileKernel}, adding rate limiting and login attempt lockout capabilities for an
 * individual account on login attempts on behalf of that user source.
 *
 * <p>Though not explicitly required to be thread safe, assume all methods on this instance are safe to call from
 * multiple threads simultaneously. The underlying state maintained by instances of this class is protected to allow
 * that.
 */
public class LockoutTrackingUserSourceProfileKernel extends UserSourceProfileKernelWrapper {

    private enum State {
        NEW,
        RUNNING,
        STOPPED
    }

    /*
     * Each value of the map is either absent / `null`, which indicates no tracking is being done for that account, or
     * an immutable `ImmutableList`, which is a lazily-populated collection of recent failed login attempts. It is
     * possible for the list to contain old attempts that are not acting as a deny because the background maintenance
     * process has not yet removed them.
     *
     * The values of ImmutableList can exceed `maxAttempts` in length by one, which marks the account as locked out.
     *
     * This is used as a mutable map under the synchronization lock. Reads can use a streaming operation safely since
     * the values are immutable.
     */
    private final Map<String, ImmutableList<Long>> tracker;

    /**
     * The state of the instance, for maintenance controls of the tracker, and scheduling of that maintenance.
     */
    private State state = State.NEW;

    /**
     * Future for scheduled maintenance so it can be cancelled on shutdown.
     */
    private ScheduledFuture<?> scheduledMaintenance;

    /**
     * Maximum number of attempt in the rate limit window for triggering an intruder lock on further attempts.
     */
    private final long maxAttempts;

    /**
     * Duration of time attempts are kept for the rate limit window, in milliseconds.
     */
    private final long rateLimitWindowMs;

    /**
     * Clock for getting the current time, for the purpose of initializing a new attempt and checking attempt age.
     */
    private final Clock clock;

    LockoutTrackingUserSourceProfileKernel(
        UserSourceProfileKernel kernel,
        long maxAttempts,
        long rateLimitWindowMinutes
    ) {
        this(kernel, maxAttempts, rateLimitWindowMinutes, Clock.systemUTC());
    }

    LockoutTrackingUserSourceProfileKernel(
        UserSourceProfileKernel kernel,
        long maxAttempts,
        long rateLimitWindowMinutes,
        Clock clock
    ) {
        super(kernel);
        tracker = Collections.synchronizedMap(new HashMap<>());
        this.maxAttempts = maxAttempts;
        // E.g. a 5 minute window becomes 300000 ms.
        this.rateLimitWindowMs = TimeUnit.MINUTES.toMillis(rateLimitWindowMinutes);
        this.clock = clock;
    }

    private ImmutableList<Long> updateWithNewAttempt(@Nullable ImmutableList<Long> pastAttempts, long now) {
        if (pastAttempts == null) {
            // If there have been no past attempts, this is the first, so handle the trivial start-case easily.
            return ImmutableList.of(now);
        }

        // Keeps at most maxAttempts recent entries then appends now, so the list reaches
        // maxAttempts + 1 on lockout and never grows beyond that.
        return pastAttempts
            .stream()
            // only keep past attempts newer than the window (this should handle the vast majority of entries)
            .filter(pastAttempt -> now - pastAttempt < rateLimitWindowMs)

            // only keep up to the maximum number of attempts. Once we have maxAttempts, all excess elements will be
            // dropped as we aren't recording attempts for counting additional failures after intruder lock processed.
            .limit(maxAttempts)

            // collect values here using ImmutableList.Builder
            .collect(
                ImmutableList::<Long>builder,
                ImmutableList.Builder<Long>::add,
                (a, b) -> ImmutableList.<Long>builder()
                    .addAll(a.build())
                    .addAll(b.build()))

            // IMPORTANT!!! add the new attempt to the updated attempt list
            .add(now)

            // return the immutable clone of this filled builder
            .build();
    }

    private @Nullable ImmutableList<Long> update(@Nullable ImmutableList<Long> pastAttempts, long now) {
        if (pastAttempts == null) {
            return null;
        }

        var updated = pastAttempts
            .stream()
            // only keep past attempts newer than the window (this should handle the vast majority of entries)
            .filter(pastAttempt -> now - pastAttempt < rateLimitWindowMs)
            .limit(maxAttempts + 1)
            .collect(ImmutableList.toImmutableList());

        // Empty lists become null so compute removes the key and the map does not fill with idle
        // accounts.
        if (updated.isEmpty()) {
            return null;
        }

        return updated;
    }

    private void scheduleNextMaintenance() {
        synchronized (tracker) {
            if (state == State.RUNNING) {

                var gatewayContext = getContext();
                final var scheduledExecutorService = gatewayContext
                    .getScheduledExecutorService();

                // Maintenance reruns every window length; each run reschedules itself while
                // RUNNING.
                scheduledMaintenance = scheduledExecutorService.schedule(
                    this::executeMaintenance,
                    rateLimitWindowMs,
                    TimeUnit.MILLISECONDS);
            }
        }
    }

    private void executeMaintenance() {
        synchronized (tracker) {
            if (state == State.RUNNING) {
                var gatewayContext = getContext();
                final var executorService = gatewayContext
                    .getExecutorService();
                // The scheduled thread only hands off, so the pruning work runs on the general
                // executor.
                executorService.execute(this::executeMaintenanceInternal);
            }
        }
    }

    /**
     * Iterate over any accounts in the tracking map and clear any expired failed attempt data as well as
     * any data for expired lockouts.
     */
    private void executeMaintenanceInternal() {
        synchronized (tracker) {
            if (state == State.RUNNING) {
                // Copy the set of keys before looping over it to avoid concurrent modification issues.
                var keySet = new HashSet<>(tracker.keySet());
                // isLockedOut prunes each entry through compute and removes fully expired
                // accounts.
                keySet.forEach(this::isLockedOut);
            }
        }
        // Called outside the loop but rechecks state under the lock, so shutdown stops the cycle.
        scheduleNextMaintenance();
    }

    private long now() {
        return clock.instant().toEpochMilli();
    }

    private String key(String user) {
        // Lower-cased so attempts on "Admin" and "admin" count against one account; null stays
        // null.
        return StringUtils.lowerCase(user);
    }

    private static AuditContext newAuditContext(final GatewayContext gatewayContext) {
        // build data representing the gateway itself
        var path = QualifiedPath.of(
            "sys", gatewayContext.getSystemPropertiesManager().getSystemName());

        var auditContextBuilder = AuditContext.unknown(0)
            .get()
            .toContextBuilder()
            .setPath(path)
            // gateway scope
            .setScope(1);

        gatewayContext
            .getWebResourceManager()
            .getServletRequest()
            .map(ServletRequest::getRemoteHost)
            .ifPresent(auditContextBuilder::setHost);

        return auditContextBuilder.build();
    }

    private boolean doNotifyFailedAttempt(String key, long now) {
        // Locked when more than maxAttempts failures sit in the window; e.g. maxAttempts 3 locks
        // on the fourth.
        return tracker
            .compute(key, (k, v) -> updateWithNewAttempt(v, now))
            .size() > maxAttempts;
    }

    @Override
    public boolean notifyFailedAttempt(String user) {
        final String key = key(user);
        final var gatewayContext = getContext();

        // lockout changes are logged to the gateway audit profile, if there is one
        final AuditManager auditManager = gatewayContext.getAuditManager();

        AuditProfile auditProfile = auditManager.getGatewayAuditProfile();
        long now = now();
        if (auditProfile == null) {
            // not auditing? Just do the update and not log.
            return doNotifyFailedAttempt(key, now);
        }

        final boolean wasLockedOut;
        final boolean nowLockedOut;
        // Both reads happen under one lock so no other failure slips between them and the
        // transition is audited once.
        synchronized (tracker) {
            wasLockedOut = isLockedOutInternal(key, now);
            nowLockedOut = doNotifyFailedAttempt(key, now);
        }

        // Only the unlocked to locked transition is audited, not every further failure.
        if (!wasLockedOut && nowLockedOut) {
            // Write an intruder lock event to the audit log, targeting the locked account.
            var actionTarget = new QualifiedPath.Builder()
                .setUserProfile(getProfileName())
                .setUser(user)
                .build();

            AuditRecord auditRecord = auditManager
                .getAuditContext()
                .orElseGet(() -> newAuditContext(gatewayContext))
                .toRecordBuilder()
                .setTimestamp(new Date(now))
                .setAction("Authentication Lockout")
                .setActionTarget(actionTarget.toString())
                .setActionValue(null)
                .build();
            auditProfile.audit(auditRecord);
        }

        return nowLockedOut;
    }

    private boolean isLockedOutInternal(String key, long now) {
        // Reading also prunes expired attempts and may remove the key.
        var attempts = tracker.compute(key, (k, v) -> update(v, now));

        if (attempts == null) {
            return false;
        }

        return attempts.size() > maxAttempts;
    }

    @Override
    public boolean isLockedOut(String user) {
        final var key = key(user);
        final long now = now();
        return isLockedOutInternal(key, now);
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        // State and scheduling are set together under the tracker lock, matching the guards in the
        // maintenance methods.
        synchronized (tracker) {
            this.state = State.RUNNING;
            this.scheduleNextMaintenance();
        }
    }

    @Override
    public void shutdown() {
        synchronized (tracker) {
            this.state = State.STOPPED;
            if (this.scheduledMaintenance != null) {
                // Does not interrupt a running pass; that pass sees STOPPED and does not
                // reschedule.
                this.scheduledMaintenance.cancel(false);
                this.scheduledMaintenance = null;
            }
            // Clearing on shutdown lifts all lockouts, so a restart starts with no tracked
            // failures.
            tracker.clear();
        }
        super.shutdown();
    }
}
