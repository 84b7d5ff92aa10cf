/*
 * Holds authentication token records in a concurrent map keyed by record ID and treats a record as
 * valid only while its inactivity and time-to-live limits, both in minutes, have not passed. Each
 * add, touch and remove call turns into a change event that goes to two batch workers. One writes
 * events to the AuthTokenRecordStore and now and then reconciles the store with memory; the other
 * delivers events, in queue order together with listener registrations, to listeners keyed by
 * record ID. Touches can also be queued and applied later in batches, and a periodic cleaner reaps
 * invalid records and prunes each user's least recently touched records beyond a retention limit.
 * Every background worker runs a small state machine on the context's scheduled and worker
 * executors, started by onStartup and stopped by onShutdown, and every record mutation and event
 * firing happens while the manager's own monitor is held.
 */
package com.garvozo.ignition.gateway.auth.token;

import com.codahale.metrics.Clock;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.TreeMultimap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Manages lifecycle of authentication token records.
 * Supports creation, retrieval, removal,
 * {@link AuthTokenRecord.ChangeEvent change event} dispatching, and more.
 *
 * @param <AuthTokenRecordT> implementation of {@link AuthTokenRecord}
 * @param <AuthTokenRecordBuilderT> implementation of {@link AuthTokenRecord.Builder}
 * supporting {@code AuthTokenRecordT}
 * @param <ChangeEventContextT> implementation of {@link AuthTokenRecord.ChangeEvent.Context}
 * supporting {@code AuthTokenRecordT}
 */
public abstract class AuthTokenManager<
            AuthTokenRecordT extends AuthTokenRecord,
            AuthTokenRecordBuilderT extends AuthTokenRecord.Builder<AuthTokenRecordT, AuthTokenRecordBuilderT>,
            ChangeEventContextT extends AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT>>
        extends AbstractLifecycle {

    /**
     * Prefix for all metric names
     */
    static final String METRIC_NAME_PREFIX = "authTokenRecords";

    /**
     * Metric name for the maintenance operations.
     */
    static final String MAINTENANCE_METRIC_NAME = "maintenance";

    /**
     * Map of recorded {@link AuthTokenRecord authentication token records}.
     */
    private final ConcurrentMap<AuthTokenRecord.Id, AuthTokenRecordT> authTokenRecordsMap = new ConcurrentHashMap<>();

    /**
     * Map of {@link AuthTokenRecord.ChangeEvent.Listener change event listeners}.
     * Listeners are mapped to record IDs so they are only invoked for changes to their respective record.
     */
    private final ListMultimap<AuthTokenRecord.Id, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT>> changeEventListenersCollection = LinkedListMultimap.create();

    /**
     * Name of the {@link #authTokenRecordCountGaugeName authentication token record count gauge}.
     */
    final String authTokenRecordCountGaugeName = MetricRegistry.name(
        METRIC_NAME_PREFIX,
        getTypeMetricName(),
        "records",
        "count"
    );

    /**
     * Name of the {@link #changeEventListenerCountGaugeName change event listener count gauge}.
     */
    final String changeEventListenerCountGaugeName = MetricRegistry.name(
        METRIC_NAME_PREFIX,
        getTypeMetricName(),
        "changeEventListeners",
        "count"
    );

    /**
     * Returns the implementation-specific static metric name string corresponding to this implementation class.
     *
     * @return implementation-specific static metric name string
     */
    protected abstract String getTypeMetricName();

    /**
     * Tunable limits and rates read at the moment each one is needed, so a new value takes effect
     * on the next cleaning, pruning or scheduling decision rather than at startup.
     */
    public interface Config {

        /**
         * Maximum records kept per identified user; prune treats a value below one as disabled for
         * identified users.
         */
        int getUserAuthTokenRecordRetentionLimit();
        /**
         * Maximum records kept in the single shared bucket of records with no identity provider or
         * user; a value below one disables pruning for that bucket.
         */
        int getAnonymousAuthTokenRecordRetentionLimit();
        /**
         * Delay in milliseconds before the file synchronizer marks itself ready; a negative value
         * stops the synchronizer from being scheduled at all, and zero schedules it with no delay.
         */
        int getAuthTokenRecordsMaintenanceRateMillis();
        /**
         * Delay in milliseconds between the end of one cleaner pass and the next; a negative value
         * stops the cleaner from being rescheduled.
         */
        int getAuthTokenRecordsCleanerRateMillis();
        /**
         * Minimum gap in milliseconds between the end of one touch batch run and the start of the
         * next; converted to nanoseconds before being compared with the ticker.
         */
        int getAuthTokenRecordsTouchBatchCoolDownMillis();
        /**
         * Minimum gap in milliseconds between persistence batch runs, applied the same way as the
         * touch cool down.
         */
        int getAuthTokenRecordsPersistenceBatchCoolDownMillis();
    }

    /**
     * Supplies the services the manager and all its background workers share; the metric registry
     * and redundancy manager default to those of the gateway context.
     */
    public interface Context {

        GatewayContext getGatewayContext();

        default MetricRegistry getMetricRegistry() {
            return getGatewayContext().getMetricRegistry();
        }

        default RedundancyManager getRedundancyManager() {
            return getGatewayContext().getRedundancyManager();
        }

        /**
         * Runs the actual batch and cleaner work, so long passes never occupy a thread of the
         * scheduled executor.
         */
        ExecutorService getExecutorService();
        /**
         * Only used to wait out delays; each scheduled task either hands work to the worker
         * executor or flips a state flag.
         */
        ScheduledExecutorService getScheduledExecutorService();
        /**
         * Wall-clock source for validity checks against record created and touched instants.
         */
        InstantSource getClock();
        /**
         * Monotonic counter read as nanoseconds for cool downs, durations and every meter and
         * timer; values are only ever subtracted from one another, never treated as a point in
         * time.
         */
        LongSupplier getTicker();
        LoggerEx getLog();
    }

    final Context context;
    final Config config;
    /**
     * Persistent backing store; written by the persistence accumulator, read in full on startup
     * and on each file synchronization.
     */
    final AuthTokenRecordStore<AuthTokenRecordT> authTokenRecordStore;

    /**
     * Shared by every meter and timer so metric timing and cool down arithmetic use the same
     * ticker.
     */
    final TimerClock timerClock;

    final TouchEventAccumulator touchEventAccumulator;
    final ChangeEventPersistenceOperationAccumulator changeEventPersistenceOperationAccumulator;
    final ChangeEventDistributionOperationAccumulator changeEventDistributionOperationAccumulator;
    /**
     * Periodic reaper and pruner; its state is guarded by the manager's monitor, not by its own.
     */
    final Cleaner cleaner;

    private static final String TOUCH_EVENT_ACCUMULATOR_METRIC_NAME = "touchEventAccumulator";
    private static final String CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME = "changeEventPersistenceOperationAccumulator";
    private static final String CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME = "changeEventDistributionOperationAccumulator";

    private static final String CHANGE_EVENT_DISTRIBUTIONS_METRIC_NAME = "changeEventDistributions";
    private static final String CHANGE_EVENT_LISTENERS_MUTATIONS_METRIC_NAME = "changeEventListenersMutations";

    /**
     * The protected constructor rejects a null context, config or store, so builders that forward
     * unset values fail here.
     */
    protected AuthTokenManager(Context context, Config config, AuthTokenRecordStore<AuthTokenRecordT> authTokenRecordStore) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.authTokenRecordStore = Objects.requireNonNull(authTokenRecordStore, "authTokenRecordStore cannot be null");

        // Must be assigned before any accumulator or the cleaner is created, because their field
        // initializers call createMeter and createTimer, which pass this clock into each metric.
        timerClock = new TimerClock(this.context.getTicker());

        changeEventDistributionOperationAccumulator = new ChangeEventDistributionOperationAccumulator();
        touchEventAccumulator = new TouchEventAccumulator();

        changeEventPersistenceOperationAccumulator = new ChangeEventPersistenceOperationAccumulator();

        cleaner = new Cleaner();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Hash map key that represents user. User values are anonymous when either idp or user name attributes are
     * absent.
     */
    abstract static class UserKey
        implements Comparable<UserKey> {

        /**
         * A private constructor restricts subclasses to the two nested kinds, which compareTo and
         * prune rely on when they branch on isIdentified.
         */
        private UserKey() {
            // Prevent outside subclassing
        }

        boolean isIdentified() {
            return false;
        }

        /**
         * Narrowing accessors throw unless overridden, so callers must test isIdentified first.
         */
        UnIdentified getAsUnIdentified() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        Identified getAsIdentified() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        /**
         * Sorts every unidentified key first and compares identified keys by provider then user
         * name, ignoring case. For example, ("IdpA","bob") versus ("idpa","Carol") compares equal
         * on provider and then "bob" before "Carol", giving a negative result.
         */
        @Override
        public int compareTo(@NonNull UserKey that) {
            // UnIdentified sorts before Identified
            if (this.isIdentified()) {
                if (that.isIdentified()) {
                    // 'That' is identified too, do a real comparison
                    return Identified.COMPARATOR.compare(this.getAsIdentified(), that.getAsIdentified());
                } else {
                    // Identified sorts after UnIdentified
                    return 1;
                }
            } else {
                if (that.isIdentified()) {
                    // UnIdentified sorts before Identified
                    return -1;
                } else {
                    // Users have no meaningful compare
                    return 0;
                }
            }
        }

        /**
         * Singleton key shared by every record lacking a provider or user, so all such records
         * fall into one retention bucket.
         */
        static class UnIdentified
            extends UserKey {

            private static final UnIdentified INSTANCE = new UnIdentified();

            private UnIdentified() {
                // Prevent outside construction
            }

            @Override
            UnIdentified getAsUnIdentified() {
                return this;
            }

            @Override
            public boolean equals(final Object o) {
                // Equality by class alone matches compareTo returning zero for any two
                // unidentified keys.
                return this == o
                       || o != null && getClass() == o.getClass();
            }

            @Override
            public int hashCode() {
                // A constant hash is consistent with every unidentified key being equal.
                return 0;
            }
        }

        static UnIdentified unIdentified() {
            return UnIdentified.INSTANCE;
        }

        /**
         * Key for a record whose context has both an identity provider and a user; both strings
         * are required and compared without regard to case.
         */
        static class Identified
            extends UserKey {

            /**
             * Case-insensitive ordering by provider, then user name, used only when both keys are
             * identified.
             */
            private static final Comparator<Identified> COMPARATOR =
                Comparator.comparing(Identified::getIdp, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Identified::getUserName, String.CASE_INSENSITIVE_ORDER);

            private final String idp;
            private final String userName;
            /**
             * Computed on first use and reused, which is sound because both fields are final.
             */
            private Integer hash;

            private Identified(String idp, String userName) {
                this.idp = Objects.requireNonNull(idp, "idp cannot be null");
                this.userName = Objects.requireNonNull(userName, "userName cannot be null");
            }

            @Override
            boolean isIdentified() {
                return true;
            }

            @Override
            Identified getAsIdentified() {
                return this;
            }

            String getIdp() {
                return idp;
            }

            String getUserName() {
                return userName;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) {
                    return true;
                }

                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                final Identified that = (Identified) o;

                // Case-insensitive equality keeps equals consistent with COMPARATOR, so hash maps
                // and the sorted multimap in prune group the same users.
                return StringUtils.equalsIgnoreCase(this.idp, that.idp) && StringUtils.equalsIgnoreCase(this.userName, that.userName);
            }

            @Override
            public int hashCode() {
                if (hash == null) {
                    // Lower-casing both parts before hashing makes "Bob" and "bob" under the same
                    // provider hash alike, matching the case-insensitive equals.
                    hash = Objects.hash(
                        StringUtils.lowerCase(idp),
                        StringUtils.lowerCase(userName)
                    );
                }

                return hash;
            }

            @Override
            public String toString() {
                return "AuthTokenManager.UserKey.Identified{" +
                       "idp='" + idp + '\'' +
                       ", userName='" + userName + '\'' +
                       '}';
            }
        }

        static Identified identified(String idp, String userName) {
            return new Identified(idp, userName);
        }
    }

    /**
     * Derives the retention bucket for a record from its web auth user context; a missing provider
     * or missing user yields the shared unidentified key.
     */
    static UserKey getUserKey(AuthTokenRecord authTokenRecord) {
        WebAuthUserContext webAuthUserContext = authTokenRecord.getWebAuthUserContext();

        Optional<String> optIdp = webAuthUserContext.getIdp();
        if (optIdp.isEmpty()) return UserKey.unIdentified();

        Optional<WebAuthUser> optWebAuthUser = webAuthUserContext.getWebAuthUser();
        if (optWebAuthUser.isEmpty()) return UserKey.unIdentified();

        String idp = optIdp.get();
        WebAuthUser webAuthUser = optWebAuthUser.get();
        // Only reached when both the provider and the user are present; the user name becomes the
        // second half of the identified key.
        String userName = webAuthUser.getUserName();

        return UserKey.identified(idp, userName);
    }

    /**
     * Starts a builder pre-filled from an existing record; touch paths use it to produce a copy
     * with a new touched instant instead of mutating the stored record.
     */
    protected abstract AuthTokenRecordBuilderT builder(AuthTokenRecordT authTokenRecord);

    /**
     * Outcome of one validity check, keeping the inputs and the current instant so the debug log
     * shows why a record passed or failed.
     */
    private static class GetAuthTokenRecordValidityResult {

        private final AuthTokenRecord authTokenRecord;
        private final TimeoutSettings timeoutSettings;
        private final Instant now;
        private final @Nullable String inactivityMessage;
        private final @Nullable String expirationMessage;

        private GetAuthTokenRecordValidityResult(
            AuthTokenRecord authTokenRecord,
            TimeoutSettings timeoutSettings,
            Instant now,
            @Nullable String inactivityMessage,
            @Nullable String expirationMessage
        ) {
            this.authTokenRecord = authTokenRecord;
            this.timeoutSettings = timeoutSettings;
            this.now = now;
            this.inactivityMessage = inactivityMessage;
            this.expirationMessage = expirationMessage;
        }

        /**
         * Valid only when neither the inactivity check nor the time-to-live check produced a
         * message.
         */
        private boolean isValid() { return inactivityMessage == null && expirationMessage == null; }

        @Override
        public String toString() {
            return "AuthTokenRecordValidityResult{" +
                "authTokenRecordId=" + authTokenRecord.getId().encode() +
                ", created=" + authTokenRecord.getCreated() +
                ", touched=" + authTokenRecord.getTouched() +
                ", timeoutSettings=" + timeoutSettings +
                ", now=" + now +
                ", inactivityMessage=" + inactivityMessage +
                ", expirationMessage=" + expirationMessage +
                '}';
        }
    }

    /**
     * Per-record timeouts in minutes; any value of zero or less turns the matching check off.
     */
    public interface TimeoutSettings {
        /**
         * Inactivity timeout in minutes.
         */
        long inactivityTimeout();

        /**
         * Time-to-live timeout in minutes
         */
        long timeToLive();
    }

    /**
     * Returns a message when timestamp plus expiration lies strictly before now. With a 30 minute
     * limit and a timestamp T, now = T+30m gives an empty result (still valid), while T+30m plus
     * one nanosecond gives "Invalid since" with T+30m.
     */
    private static Optional<String> getValidity(Instant now, Instant timestamp, Duration expiration) {
        Instant invalid;
        // If the sum falls outside what Instant can represent, plus throws and the exception text
        // becomes the message, so the record counts as invalid rather than failing the caller.
        try {
            invalid = timestamp.plus(expiration);
        } catch (Exception e) {
            return Optional.of(e.toString());
        }

        if (invalid.isBefore(now)) {
            return Optional.of(String.format("Invalid since '%s'", invalid));
        }

        return Optional.empty();
    }

    /**
     * Runs the inactivity check against the touched instant and the time-to-live check against the
     * created instant, both at a single now taken from the context clock so the two checks agree
     * on the current time.
     */
    private GetAuthTokenRecordValidityResult getAuthTokenRecordValidity(
        AuthTokenRecord authTokenRecord,
        TimeoutSettings timeoutSettings
    ) {
        final InstantSource clock = context.getClock();
        final Instant now = clock.instant();

        final Instant touched = authTokenRecord.getTouched();

        final long inactivityTimeout = timeoutSettings.inactivityTimeout();
        Duration inactivityTimeoutDuration;
        // A non-positive timeout leaves the duration null, which skips the inactivity check
        // entirely.
        if (inactivityTimeout > 0) {
            inactivityTimeoutDuration = Duration.ofMinutes(inactivityTimeout);
        } else { // inactivityTimeout == 0 || inactivityTimeout < 0
            inactivityTimeoutDuration = null;
        }

        String inactivityMessage;
        if (inactivityTimeoutDuration == null) {
            inactivityMessage = null;
        } else {
            // Inactivity is measured from the last touch, so every accepted touch pushes this
            // limit forward.
            inactivityMessage = getValidity(now, touched, inactivityTimeoutDuration).orElse(null);
        }

        final Instant created = authTokenRecord.getCreated();

        final long timeToLive = timeoutSettings.timeToLive();
        Duration timeToLiveDuration;
        // The same rule as inactivity: zero or a negative time-to-live disables the expiration
        // check.
        if (timeToLive > 0) {
            timeToLiveDuration = Duration.ofMinutes(timeToLive);
        } else { // timeToLive == 0 || timeToLive < 0
            timeToLiveDuration = null;
        }

        String expirationMessage;
        if (timeToLiveDuration == null) {
            expirationMessage = null;
        } else {
            // Time-to-live is measured from creation and is unaffected by touches.
            expirationMessage = getValidity(now, created, timeToLiveDuration).orElse(null);
        }

        return new GetAuthTokenRecordValidityResult(
            authTokenRecord,
            timeoutSettings,
            now,
            inactivityMessage,
            expirationMessage
        );
    }

    /**
     * Supplied by the implementation per record; any exception it throws makes that record
     * invalid.
     */
    protected abstract TimeoutSettings getTimeoutSettings(AuthTokenRecordT authTokenRecord);

    /**
     * Evaluates validity and logs the full result at debug level before returning only the
     * boolean.
     */
    private boolean isValid(AuthTokenRecordT authTokenRecord, TimeoutSettings timeoutSettings) {
        var getAuthTokenRecordValidityResult = getAuthTokenRecordValidity(authTokenRecord, timeoutSettings);

        LoggerEx log = context.getLog();
        if (log.isDebugEnabled()) {
            log.debug(getAuthTokenRecordValidityResult.toString());
        }

        return getAuthTokenRecordValidityResult.isValid();
    }

    /**
     * Entry point used by lookups, touches and the reaper. A failure to obtain timeout settings is
     * logged and reported as invalid, which hides the record from get and lets the next reap
     * remove it.
     */
    private boolean isValid(AuthTokenRecordT authTokenRecord) {
        TimeoutSettings timeoutSettings;
        try {
            timeoutSettings = getTimeoutSettings(authTokenRecord);
        } catch (Exception e) {
            LoggerEx log = context.getLog();
            log.debugf(
                "Unable to get timeout settings for AuthTokenRecord with ID '%s'",
                authTokenRecord.getId(),
                e
            );
            return false;
        }

        return isValid(authTokenRecord, timeoutSettings);
    }

    /**
     * Cleaner lifecycle: New until startup, then Idle, Scheduled while waiting out the cleaner
     * rate, Executed once handed to the worker executor, Running during a pass, back to Idle, and
     * Stopped after shutdown. The is and getAs pairs replace instanceof checks; each getAs throws
     * unless the matching is returns true.
     */
    abstract static class CleanerState {

        static class New
            extends CleanerState {

            static final New INSTANCE = new New();

            @Override
            boolean isNew() {
                return true;
            }

            @Override
            New getAsNew() {
                return this;
            }
        }

        static class Idle
            extends CleanerState {

            static final Idle INSTANCE = new Idle();

            @Override
            boolean isIdle() {
                return true;
            }

            @Override
            Idle getAsIdle() {
                return this;
            }
        }

        static class Scheduled
            extends CleanerState {

            final ScheduledFuture<?> scheduledFuture;

            Scheduled(ScheduledFuture<?> scheduledFuture) {
                this.scheduledFuture = Objects.requireNonNull(scheduledFuture, "scheduledFuture cannot be null");
            }

            @Override
            boolean isScheduled() {
                return true;
            }

            @Override
            Scheduled getAsScheduled() {
                return this;
            }
        }

        static class Executed
            extends CleanerState {

            final Future<?> future;

            Executed(Future<?> future) {
                this.future = Objects.requireNonNull(future, "future cannot be null");
            }

            @Override
            boolean isExecuted() {
                return true;
            }

            @Override
            Executed getAsExecuted() {
                return this;
            }
        }

        static class Running
            extends CleanerState {

            static final Running INSTANCE = new Running();

            @Override
            boolean isRunning() {
                return true;
            }

            @Override
            Running getAsRunning() {
                return this;
            }
        }

        static class Stopped
            extends CleanerState {

            static final Stopped INSTANCE = new Stopped();

            @Override
            boolean isStopped() {
                return true;
            }

            @Override
            Stopped getAsStopped() {
                return this;
            }
        }

        /**
         * Names the actual state class in the exception so a wrong narrowing shows which state was
         * present.
         */
        UnsupportedOperationException newUoe() { return new UnsupportedOperationException(getClass().getSimpleName()); }

        boolean isNew() {
            return false;
        }

        New getAsNew() {
            throw newUoe();
        }

        boolean isIdle() {
            return false;
        }

        Idle getAsIdle() {
            throw newUoe();
        }

        boolean isScheduled() {
            return false;
        }

        Scheduled getAsScheduled() {
            throw newUoe();
        }

        boolean isExecuted() {
            return false;
        }

        Executed getAsExecuted() {
            throw newUoe();
        }

        boolean isRunning() {
            return false;
        }

        Running getAsRunning() {
            throw newUoe();
        }

        boolean isStopped() {
            return false;
        }

        Stopped getAsStopped() {
            throw newUoe();
        }
    }

    /**
     * Adapts the context ticker to the metrics Clock so meters and timers read the same nanosecond
     * source as the rest of the manager.
     */
    private static class TimerClock
        extends Clock {

        private final LongSupplier ticker;

        private TimerClock(LongSupplier ticker) {
            this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        }

        @Override
        public long getTick() {
            return ticker.getAsLong();
        }
    }

    /**
     * Meters built here measure rates on the shared ticker rather than the system clock.
     */
    private Meter createMeter() {
        return new Meter(timerClock);
    }

    /**
     * Timers built here keep an exponentially decaying sample of durations and time against the
     * shared ticker.
     */
    private Timer createTimer() {
        return new Timer(new ExponentiallyDecayingReservoir(), timerClock);
    }

    /**
     * Wraps a raw change event in the implementation's context object; both accumulators receive
     * the same context instance for each event.
     */
    abstract ChangeEventContextT getChangeEventContext(AuthTokenRecord.ChangeEvent<AuthTokenRecordT> event);

    /**
     * Periodic job that calls the manager's clean, emits removal events for whatever it removed
     * and reschedules itself; all state changes happen under the manager's monitor.
     */
    class Cleaner {

        /**
         * Three timer names: one for the whole pass, and one each for the reap and prune phases
         * that the manager records directly.
         */
        final String cleanerTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), MAINTENANCE_METRIC_NAME, "cleaner", "duration");
        final String reaperTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), MAINTENANCE_METRIC_NAME, "reaper", "duration");
        final String prunerTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), MAINTENANCE_METRIC_NAME, "pruner", "duration");

        private final Timer cleanerTimer = createTimer();
        private final Timer reaperTimer = createTimer();
        private final Timer prunerTimer = createTimer();

        /**
         * Starts as New, so startup must run before schedule will do anything.
         */
        private CleanerState state = CleanerState.New.INSTANCE;

        private Cleaner() {
            // Prevent external construction
        }

        /**
         * Converts each removed record into a Removal event so the store deletes it and listeners
         * for that ID hear about it, then fires the whole list as one batch.
         */
        private void fireChangeEvents(List<AuthTokenRecordT> removedRecords) {
            List<ChangeEventContextT> changeEventContexts = new LinkedList<>();

            for (AuthTokenRecordT removedRecord : removedRecords) {
                AuthTokenRecord.Id authTokenRecordId = removedRecord.getId();

                AuthTokenRecord.ChangeEvent.Removal<AuthTokenRecordT> removalChangeEvent = AuthTokenRecord.ChangeEvent.Removal.of(authTokenRecordId);
                ChangeEventContextT changeEventContext = getChangeEventContext(removalChangeEvent);

                changeEventContexts.add(changeEventContext);
            }

            AuthTokenManager.this.fireChangeEvents(changeEventContexts);
        }

        /**
         * Body submitted to the worker executor. It holds the manager's monitor for the whole
         * pass, so adds, removes and touches wait until reaping, pruning and event firing have
         * finished.
         */
        private void clean() {
            synchronized (AuthTokenManager.this) {
                // A pass cancelled by shutdown, or superseded, finds a state other than Executed
                // and returns without touching anything.
                if (!state.isExecuted()) {
                    return;
                }

                state = CleanerState.Running.INSTANCE;

                LoggerEx log = context.getLog();

                log.debugf("Cleaning records...");

                long t0 = timerClock.ticker.getAsLong();

                // Reaping and pruning append to a single list, so one batch of removal events
                // covers both phases.
                List<AuthTokenRecordT> removedRecords = AuthTokenManager.this.clean();
                fireChangeEvents(removedRecords);

                // Elapsed time covers the clean and the queueing of events, not their later
                // persistence or delivery.
                long elapsed = timerClock.ticker.getAsLong() - t0;

                cleanerTimer.update(elapsed, TimeUnit.NANOSECONDS);

                if (log.isDebugEnabled()) {
                    if (log.isTraceEnabled()) {
                        log.tracef("Cleaned the following %d records in %s: %s", removedRecords.size(), formatDurationNanos(elapsed), removedRecords);
                    } else {
                        log.debugf("Cleaned %d records in %s", removedRecords.size(), formatDurationNanos(elapsed));
                    }
                }

                // Going back to Idle before schedule is what lets schedule proceed, which makes
                // the cleaner periodic: each pass queues the next one cleaner-rate milliseconds
                // after it finishes.
                state = CleanerState.Idle.INSTANCE;
                schedule();
            }
        }

        /**
         * Runs on the scheduled executor once the delay expires and only forwards the work; the
         * pass itself runs on the worker executor so the scheduler thread is freed at once.
         */
        class ExecutionTask
            implements Runnable {

            @Override
            public void run() {
                synchronized (AuthTokenManager.this) {
                    // Shutdown may cancel between the delay expiring and this check; a state other
                    // than Scheduled makes the task do nothing.
                    if (!state.isScheduled()) {
                        return;
                    }

                    ExecutorService executorService = context.getExecutorService();

                    // Recording the future in Executed lets shutdown cancel the submitted pass
                    // before it starts.
                    Future<?> future = executorService.submit(Cleaner.this::clean);

                    state = new CleanerState.Executed(future);
                }
            }
        }

        /**
         * Schedule a cleanup if we are currently idle.
         */
        private void schedule() {
            // Callers must already hold the manager's monitor, since state is read and written
            // here without taking it.
            assert Thread.holdsLock(AuthTokenManager.this);

            LoggerEx log = context.getLog();

            log.trace("Scheduling cleaner...");

            if (!state.isIdle()) {
                log.debugf("Cleaner scheduling aborted: state is %s", state);
                return;
            }

            // Read on every call, so a changed rate applies from the next pass onward.
            int delay = config.getAuthTokenRecordsCleanerRateMillis();

            // Negative disables the cleaner and leaves the state Idle; zero is accepted and
            // schedules with no delay.
            if (delay < 0) {
                log.debugf("Cleaner scheduling aborted: configured delay is %d ms", delay);
                return;
            }

            ScheduledExecutorService scheduledExecutorService = context.getScheduledExecutorService();

            ExecutionTask task = new ExecutionTask();
            ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(task, delay, TimeUnit.MILLISECONDS);

            // Scheduled keeps the future so shutdown can cancel a pass that has not fired yet.
            state = new CleanerState.Scheduled(scheduledFuture);

            log.debugf("Scheduled cleaner with delay of %d ms", delay);
        }

        /**
         * Getters exist so the registry can be given method references as metric suppliers.
         */
        Timer getCleanerTimer() { return cleanerTimer; }

        Timer getReaperTimer() { return reaperTimer; }

        Timer getPrunerTimer() { return prunerTimer; }

        /**
         * Registers the three timers, then moves New to Idle and schedules the first pass; a
         * second startup throws because the state is no longer New.
         */
        private void startup() {
            MetricRegistry registry = context.getMetricRegistry();

            // The registry hands back any metric already registered under the name, otherwise it
            // takes the one returned by the supplier.
            registry.timer(cleanerTimerName, this::getCleanerTimer);
            registry.timer(reaperTimerName, this::getReaperTimer);
            registry.timer(prunerTimerName, this::getPrunerTimer);

            synchronized (AuthTokenManager.this) {
                if (!state.isNew()) {
                    throw new IllegalStateException("already started");
                }

                state = CleanerState.Idle.INSTANCE;
                schedule();
            }
        }

        /**
         * Cancels whatever is pending without interrupting, marks the cleaner Stopped and
         * unregisters its timers. A pass that is already running holds the monitor, so shutdown
         * waits for it to finish; the pass then sets Idle, finds the state Idle and reschedules
         * before shutdown overwrites it with Stopped.
         */
        private void shutdown() {
            synchronized (AuthTokenManager.this) {
                if (state.isNew()) {
                    throw new IllegalStateException("not started");
                } else if (state.isStopped()) {
                    throw new IllegalStateException("already stopped");
                } else if (state.isScheduled()) {
                    CleanerState.Scheduled scheduled = state.getAsScheduled();
                    // false means a pass that has already started is not interrupted; only one
                    // that has not begun is prevented.
                    scheduled.scheduledFuture.cancel(false);
                } else if (state.isExecuted()) {
                    CleanerState.Executed executed = state.getAsExecuted();
                    executed.future.cancel(false);
                }

                // Stopped is terminal: startup rejects it and schedule never acts on it.
                state = CleanerState.Stopped.INSTANCE;
            }

            // Metrics are removed outside the monitor because the registry does not need the
            // manager's lock.
            MetricRegistry registry = context.getMetricRegistry();

            registry.remove(cleanerTimerName);
            registry.remove(reaperTimerName);
            registry.remove(prunerTimerName);
        }
    }

    /**
     * Lifecycle of the persistence accumulator's file synchronizer: New, Idle, Scheduled while
     * waiting out the maintenance rate, Ready once the wait has elapsed, Running while a
     * persistence run reconciles memory with disk, and Stopped.
     */
    abstract static class FileSynchronizerState {

        static class New
            extends FileSynchronizerState {

            static final New INSTANCE = new New();

            @Override
            boolean isNew() {
                return true;
            }

            @Override
            New getAsNew() {
                return this;
            }
        }

        static class Idle
            extends FileSynchronizerState {

            static final Idle INSTANCE = new Idle();

            @Override
            boolean isIdle() {
                return true;
            }

            @Override
            Idle getAsIdle() {
                return this;
            }
        }

        static class Scheduled
            extends FileSynchronizerState {

            final ScheduledFuture<?> scheduledFuture;

            Scheduled(ScheduledFuture<?> scheduledFuture) {
                this.scheduledFuture = Objects.requireNonNull(scheduledFuture, "scheduledFuture cannot be null");
            }

            @Override
            boolean isScheduled() {
                return true;
            }

            @Override
            Scheduled getAsScheduled() {
                return this;
            }
        }

        /**
         * Ready means the wait is over and the next persistence run should include a full sync;
         * the synchronizer has no executor of its own.
         */
        static class Ready
            extends FileSynchronizerState {

            static final Ready INSTANCE = new Ready();

            @Override
            boolean isReady() {
                return true;
            }

            @Override
            Ready getAsReady() {
                return this;
            }
        }

        static class Running
            extends FileSynchronizerState {

            static final Running INSTANCE = new Running();

            @Override
            boolean isRunning() {
                return true;
            }

            @Override
            Running getAsRunning() {
                return this;
            }
        }

        static class Stopped
            extends FileSynchronizerState {

            static final Stopped INSTANCE = new Stopped();

            @Override
            boolean isStopped() {
                return true;
            }

            @Override
            Stopped getAsStopped() {
                return this;
            }
        }

        UnsupportedOperationException newUoe() { return new UnsupportedOperationException(getClass().getSimpleName()); }

        boolean isNew() {
            return false;
        }

        New getAsNew() {
            throw newUoe();
        }

        boolean isIdle() {
            return false;
        }

        Idle getAsIdle() {
            throw newUoe();
        }

        boolean isScheduled() {
            return false;
        }

        Scheduled getAsScheduled() {
            throw newUoe();
        }

        boolean isReady() {
            return false;
        }

        Ready getAsReady() {
            throw newUoe();
        }

        boolean isRunning() {
            return false;
        }

        Running getAsRunning() {
            throw newUoe();
        }

        boolean isStopped() {
            return false;
        }

        Stopped getAsStopped() {
            throw newUoe();
        }
    }

    /**
     * Lifecycle shared by all three batch accumulators, with the same transitions as the cleaner:
     * New, Idle, Scheduled, Executed, Running, back to Idle, or Stopped.
     */
    abstract static class BatchLifecycleState {

        static class New
            extends BatchLifecycleState {

            static final New INSTANCE = new New();

            @Override
            boolean isNew() {
                return true;
            }

            @Override
            New getAsNew() {
                return this;
            }
        }

        static class Idle
            extends BatchLifecycleState {

            static final Idle INSTANCE = new Idle();

            @Override
            boolean isIdle() {
                return true;
            }

            @Override
            Idle getAsIdle() {
                return this;
            }
        }

        static class Scheduled
            extends BatchLifecycleState {

            final ScheduledFuture<?> scheduledFuture;

            Scheduled(ScheduledFuture<?> scheduledFuture) {
                this.scheduledFuture = Objects.requireNonNull(scheduledFuture, "scheduledFuture cannot be null");
            }

            @Override
            boolean isScheduled() {
                return true;
            }

            @Override
            Scheduled getAsScheduled() {
                return this;
            }
        }

        static class Executed
            extends BatchLifecycleState {

            final Future<?> future;

            Executed(Future<?> future) {
                this.future = Objects.requireNonNull(future, "future cannot be null");
            }

            @Override
            boolean isExecuted() {
                return true;
            }

            @Override
            Executed getAsExecuted() {
                return this;
            }
        }

        static class Running
            extends BatchLifecycleState {

            static final Running INSTANCE = new Running();

            @Override
            boolean isRunning() {
                return true;
            }

            @Override
            Running getAsRunning() {
                return this;
            }
        }

        static class Stopped
            extends BatchLifecycleState {

            static final Stopped INSTANCE = new Stopped();

            @Override
            boolean isStopped() {
                return true;
            }

            @Override
            Stopped getAsStopped() {
                return this;
            }
        }

        UnsupportedOperationException newUoe() {
            return new UnsupportedOperationException(getClass().getSimpleName());
        }

        boolean isNew() {
            return false;
        }

        New getAsNew() {
            throw newUoe();
        }

        boolean isIdle() {
            return false;
        }

        Idle getAsIdle() {
            throw newUoe();
        }

        boolean isScheduled() {
            return false;
        }

        Scheduled getAsScheduled() {
            throw newUoe();
        }

        boolean isExecuted() {
            return false;
        }

        Executed getAsExecuted() {
            throw newUoe();
        }

        boolean isRunning() {
            return false;
        }

        Running getAsRunning() {
            throw newUoe();
        }

        boolean isStopped() {
            return false;
        }

        Stopped getAsStopped() {
            throw newUoe();
        }
    }

    /**
     * Base for a worker that collects items into a batch under a lock and drains them on the
     * worker executor. It allows one run in flight at a time and spaces runs by an optional cool
     * down measured from the end of the previous run.
     */
    abstract class BatchLifecycle<BatchT> {

        /**
         * Every access to state, lastRunNanos and batch must hold this monitor; subclasses
         * synchronize on it in run, add and gauge methods.
         */
        final Object lock;

        private BatchLifecycleState state = BatchLifecycleState.New.INSTANCE;
        /**
         * Ticker value at the end of the most recent run; null until the first run, which makes
         * the first schedule execute immediately.
         */
        private Long lastRunNanos;
        /**
         * Replaced with a fresh instance at the start of each run, so producers keep adding while
         * the previous snapshot is processed outside the lock.
         */
        BatchT batch;

        BatchLifecycle() {
            // The default lock is the accumulator itself; the persistence accumulator passes the
            // manager instead.
            lock = this;
            batch = newBatch();
        }

        BatchLifecycle(Object lock) {
            this.lock = Objects.requireNonNull(lock, "lock cannot be null");
            batch = newBatch();
        }

        /**
         * Precondition: the lock is held. Only New may start; later calls throw.
         */
        void onStartup() {
            assert Thread.holdsLock(lock);

            if (!state.isNew()) {
                throw new IllegalStateException("already started");
            }

            state = BatchLifecycleState.Idle.INSTANCE;
        }

        /**
         * Takes the lock and runs onStartup, which subclasses extend to register metrics.
         */
        void startup() {
            LoggerEx log = context.getLog();

            final String name = getClass().getSimpleName();

            synchronized (lock) {
                log.tracef("%s starting up [state=%s]", name, state);

                onStartup();

                log.tracef("%s started", name);
            }
        }

        /**
         * Called from the constructors, so implementations must not depend on subclass fields that
         * are assigned later.
         */
        abstract BatchT newBatch();

        /**
         * Cancels a pending delay or submission without interrupting and marks the worker Stopped.
         * A run already in progress sees the non-Running state in onAfterRun and exits without
         * rescheduling. Items left in the batch stay there.
         */
        void onShutdown() {
            assert Thread.holdsLock(lock);

            if (state.isNew()) {
                throw new IllegalStateException("not started");
            } else if (state.isStopped()) {
                throw new IllegalStateException("already stopped");
            } else if (state.isScheduled()) {
                BatchLifecycleState.Scheduled scheduled = state.getAsScheduled();
                scheduled.scheduledFuture.cancel(false);
            } else if (state.isExecuted()) {
                BatchLifecycleState.Executed executed = state.getAsExecuted();
                executed.future.cancel(false);
            }

            state = BatchLifecycleState.Stopped.INSTANCE;
        }

        /**
         * Takes the lock and runs onShutdown, which subclasses extend to unregister metrics.
         */
        void shutdown() {
            LoggerEx log = context.getLog();

            final String name = getClass().getSimpleName();

            synchronized (lock) {
                log.tracef("%s shutting down [state=%s]", name, state);

                onShutdown();

                log.tracef("%s stopped", name);
            }
        }

        /**
         * Moves Executed to Running and returns the result; run must stop unless the returned
         * state is Running, which covers a shutdown that happened after submission.
         */
        BatchLifecycleState onBeforeRun() {
            assert Thread.holdsLock(lock);

            LoggerEx log = context.getLog();

            String name = getClass().getSimpleName();

            log.tracef("%s run starting [state=%s]", name, state);

            if (state.isExecuted()) {
                state = BatchLifecycleState.Running.INSTANCE;
            }

            return state;
        }

        /**
         * Stamps lastRunNanos before the state change so the next cool down counts from here, then
         * moves Running back to Idle; a Stopped state is left alone and returned.
         */
        BatchLifecycleState onAfterRun() {
            assert Thread.holdsLock(lock);

            LoggerEx log = context.getLog();

            String name = getClass().getSimpleName();

            lastRunNanos = timerClock.ticker.getAsLong();

            log.tracef("%s run completed [lastRunNanos=%d] [state=%s]", name, lastRunNanos, state);

            if (state.isRunning()) {
                state = BatchLifecycleState.Idle.INSTANCE;
            }

            return state;
        }

        /**
         * Runs on the worker executor; implementations snapshot under the lock, process outside
         * it, then call onAfterRun under the lock.
         */
        abstract void run();

        /**
         * Precondition: the lock is held. Submits run at once and records the future so shutdown
         * can cancel it before it starts.
         */
        void doExecute() {
            assert Thread.holdsLock(lock);

            LoggerEx log = context.getLog();

            String name = getClass().getSimpleName();

            log.tracef("Executing %s...", name);

            ExecutorService executorService = context.getExecutorService();
            Future<?> future = executorService.submit(this::run);
            state = new BatchLifecycleState.Executed(future);
        }

        /**
         * Target of the delayed task; it only submits if the worker is still Scheduled, so a
         * shutdown during the delay turns it into a no-op.
         */
        void execute() {
            synchronized (lock) {
                if (!state.isScheduled()) {
                    return;
                }

                doExecute();
            }
        }

        /**
         * Empty means no spacing at all, so every schedule from Idle submits immediately.
         */
        abstract Optional<Long> getCoolDownNanos();

        /**
         * Schedule the batch.
         * <p>
         * Nothing happens unless {@code state} is idle. {@code run()} is executed immediately if
         * {@code lastRunNanos} is {@code null}, if {@link #getCoolDownNanos()} is not configured, or if the
         * delta between {@code lastRunNanos} and the current time is greater than or equal to the configured
         * cool down. If it is less than the configured cool down, it is scheduled with the remaining delay.
         */
        void schedule() {
            LoggerEx log = context.getLog();

            String name = getClass().getSimpleName();
            log.tracef("Scheduling %s...", name);

            synchronized (lock) {
                if (!state.isIdle()) {
                    log.debugf("%s scheduling aborted: state is %s", name, state);
                    return;
                }

                if (lastRunNanos == null) {
                    log.debugf("%s scheduling aborted: no run history, executing immediately", name);

                    doExecute();
                    return;
                }

                long now = timerClock.ticker.getAsLong();
                // Ticker difference, immune to wall-clock changes.
                long nanosSinceLastRun = now - lastRunNanos;

                log.tracef("%s scheduling lastRunNanos=%d, now=%d, nanosSinceLastRun=%d", name, lastRunNanos, now, nanosSinceLastRun);

                Optional<Long> optCoolDownNanos = getCoolDownNanos();

                if (optCoolDownNanos.isPresent()) {
                    long coolDownNanos = optCoolDownNanos.get();

                    log.tracef("%s scheduling coolDownNanos=%d", name, coolDownNanos);

                    // With a 250 ms cool down (250,000,000 ns) and a run that ended 100,000,000 ns
                    // ago, the delay is 150,000,000 ns; a zero or negative cool down never exceeds
                    // the elapsed time, so the run is submitted at once.
                    if (nanosSinceLastRun < coolDownNanos) {
                        long delay = coolDownNanos - nanosSinceLastRun;

                        ScheduledExecutorService scheduledExecutorService = context.getScheduledExecutorService();
                        ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(this::execute, delay, TimeUnit.NANOSECONDS);

                        state = new BatchLifecycleState.Scheduled(scheduledFuture);

                        log.debugf("Scheduled %s with delay of %d ns", name, delay);
                    } else {
                        log.debugf("%s scheduling aborted: nanosSinceLastRun (%d) is greater than or equal to coolDownNanos (%d), executing immediately", name, nanosSinceLastRun, coolDownNanos);
                        doExecute();
                    }
                } else {
                    log.debugf("%s scheduling aborted: cool down is not configured, executing immediately", name);
                    doExecute();
                }
            }
        }
    }

    /**
     * Buffers touch requests by record ID and applies them later as a batch, so frequent touches
     * of one record within a cool down collapse into a single record update, a single store write
     * and one listener notification.
     */
    class TouchEventAccumulator
        extends BatchLifecycle<Map<AuthTokenRecord.Id, Instant>> {

        final String batchSizeGaugeName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), TOUCH_EVENT_ACCUMULATOR_METRIC_NAME, "batchSize");
        final String queuedThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), TOUCH_EVENT_ACCUMULATOR_METRIC_NAME, "queuedThroughput");
        final String collisionThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), TOUCH_EVENT_ACCUMULATOR_METRIC_NAME, "collisionThroughput");
        final String dispatchedThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), TOUCH_EVENT_ACCUMULATOR_METRIC_NAME, "dispatchedThroughput");
        final String batchProcessDurationTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), TOUCH_EVENT_ACCUMULATOR_METRIC_NAME, "batchProcessDuration");

        /**
         * Queued counts every put, collision counts puts that replaced a pending timestamp for the
         * same ID, dispatched counts batch entries examined.
         */
        private final Meter queuedThroughputMeter = createMeter();
        private final Meter collisionThroughputMeter = createMeter();
        private final Meter dispatchedThroughputMeter = createMeter();

        private final Timer batchProcessDurationTimer = createTimer();

        Meter getQueuedThroughputMeter() { return queuedThroughputMeter; }

        Meter getCollisionThroughputMeter() { return collisionThroughputMeter; }

        Meter getDispatchedThroughputMeter() { return dispatchedThroughputMeter; }

        Timer getBatchProcessDurationTimer() { return batchProcessDurationTimer; }

        /**
         * Gauge supplier; reads the batch under the lock because the batch map is swapped and
         * mutated under it.
         */
        private int sizeOfBatch() {
            synchronized (lock) {
                return batch.size();
            }
        }

        /**
         * Extends the base startup with registration of the batch size gauge, the three meters and
         * the duration timer.
         */
        @Override
        void onStartup() {
            super.onStartup();

            MetricRegistry registry = context.getMetricRegistry();

            MetricBuilder.newBuilder()
                .registry(registry)
                .name(batchSizeGaugeName)
                .units(BundleUtil.i18n("AuthTokenRecords.TouchEventAccumulator.BatchSizeGaugeUnits")).getOrAddGauge(this::sizeOfBatch);

            registry.meter(queuedThroughputMeterName, this::getQueuedThroughputMeter);
            registry.meter(collisionThroughputMeterName, this::getCollisionThroughputMeter);
            registry.meter(dispatchedThroughputMeterName, this::getDispatchedThroughputMeter);

            registry.timer(batchProcessDurationTimerName, this::getBatchProcessDurationTimer);
        }

        /**
         * Extends the base shutdown by unregistering the same five metrics.
         */
        @Override
        void onShutdown() {
            super.onShutdown();

            MetricRegistry registry = context.getMetricRegistry();

            registry.remove(batchSizeGaugeName);

            registry.remove(queuedThroughputMeterName);
            registry.remove(collisionThroughputMeterName);
            registry.remove(dispatchedThroughputMeterName);

            registry.remove(batchProcessDurationTimerName);
        }

        /**
         * An insertion-ordered map, so a batch is applied in the order IDs were first queued,
         * while a repeat put for an ID keeps that ID's original position.
         */
        @Override
        Map<AuthTokenRecord.Id, Instant> newBatch() { return new LinkedHashMap<>(); }

        /**
         * Applies one queued touch with a compare-and-replace loop. It yields a Touch event only
         * when the record exists, is valid and the queued instant is later than its current
         * touched instant; anything else yields empty and changes nothing.
         */
        private Optional<AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT>> processTouchBatchEntry(Map.Entry<AuthTokenRecord.Id, Instant> batchEntry) {
            assert Thread.holdsLock(AuthTokenManager.this);

            AuthTokenRecord.Id authTokenRecordId = batchEntry.getKey();
            Instant timestamp = batchEntry.getValue();

            AuthTokenRecordT oldAuthTokenRecord, newAuthTokenRecord;
            do {
                // Each retry rereads the map so the new record is always built from the current
                // value.
                oldAuthTokenRecord = authTokenRecordsMap.get(authTokenRecordId);
                if (oldAuthTokenRecord == null) return Optional.empty();
                if (! AuthTokenManager.this.isValid(oldAuthTokenRecord)) return Optional.empty();

                Instant touched = oldAuthTokenRecord.getTouched();
                // Equal or older timestamps are dropped. For example, a record touched at T+10s
                // ignores a queued touch at T+5s.
                if (timestamp.isBefore(touched) || timestamp.equals(touched)) return Optional.empty(); // Stale touch request

                // update returns true when the replace failed because the stored value changed, so
                // the loop retries until the replace succeeds or an early exit applies.
                newAuthTokenRecord =
                    AuthTokenManager.this.builder(oldAuthTokenRecord)
                        .setTouched(timestamp)
                        .build();
            }
            while (AuthTokenManager.this.update(authTokenRecordId, oldAuthTokenRecord, newAuthTokenRecord));

            // The event carries only the ID and instant; the persistence side applies it with a
            // store touch rather than rewriting the full record.
            AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT> touchEvent = AuthTokenRecord.ChangeEvent.Touch.of(authTokenRecordId, timestamp);
            return Optional.of(touchEvent);
        }

        /**
         * Holds the manager's monitor for the whole batch, so the records seen and the events
         * fired are ordered with adds, removes and listener registrations.
         */
        private void processTouchBatch(Map<AuthTokenRecord.Id, Instant> batch) {
            synchronized (AuthTokenManager.this) {
                List<ChangeEventContextT> touchEventContexts = new LinkedList<>();

                for (var batchEntry : batch.entrySet()) {
                    Optional<AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT>> optTouchEvent = processTouchBatchEntry(batchEntry);
                    if (optTouchEvent.isPresent()) {
                        AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT> touchEvent = optTouchEvent.get();

                        ChangeEventContextT touchEventContext = getChangeEventContext(touchEvent);
                        touchEventContexts.add(touchEventContext);
                    }

                    // Marked for every entry, including stale or missing ones, so dispatched
                    // counts entries handled rather than events produced.
                    touchEventAccumulator.dispatchedThroughputMeter.mark();
                }

                // One call queues the whole batch's events for persistence and distribution.
                fireChangeEvents(touchEventContexts);
            }
        }

        /**
         * Times the batch and logs at trace or debug detail; the work itself is processTouchBatch.
         */
        void process(Map<AuthTokenRecord.Id, Instant> snapshot) {
            LoggerEx log = context.getLog();

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Processing %s", snapshot);
                } else {
                    log.debugf("Processing batch of %d touch(es)...", snapshot.size());
                }
            }

            long t0 = timerClock.ticker.getAsLong();

            processTouchBatch(snapshot);

            long elapsed = timerClock.ticker.getAsLong() - t0;

            batchProcessDurationTimer.update(elapsed, TimeUnit.NANOSECONDS);

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Processed %s in %s", snapshot, formatDurationNanos(elapsed));
                } else {
                    log.debugf("Processed batch of %d touch(es) in %s", snapshot.size(), formatDurationNanos(elapsed));
                }
            }
        }

        /**
         * Swaps the batch under the accumulator lock, applies the snapshot without it, and
         * reschedules only when puts arrived during processing, which the cool down then spaces
         * out.
         */
        @Override
        void run() {
            Map<AuthTokenRecord.Id, Instant> snapshot;
            synchronized (lock) {
                BatchLifecycleState currentState = onBeforeRun();
                if (!currentState.isRunning()) return;

                snapshot = batch;
                batch = newBatch();
            }

            // The accumulator lock is released before the manager's monitor is taken, so touch
            // puts are never blocked by a batch being applied.
            process(snapshot);

            synchronized (lock) {
                BatchLifecycleState currentState = onAfterRun();
                if (!currentState.isIdle()) return;

                // An empty batch leaves the accumulator Idle; the next put schedules it again.
                if (!batch.isEmpty()) {
                    schedule();
                }
            }
        }

        /**
         * Always present: 250 ms becomes 250,000,000 ns. A zero or negative setting means no
         * spacing in practice.
         */
        @Override
        Optional<Long> getCoolDownNanos() {
            int coolDownMillis = config.getAuthTokenRecordsTouchBatchCoolDownMillis();

            long coolDownNanos = TimeUnit.MILLISECONDS.toNanos(coolDownMillis);
            return Optional.of(coolDownNanos);
        }

        /**
         * Queues a touch, replacing any pending instant for the same ID with this one even if it
         * is older, and asks for a run; schedule does nothing unless the accumulator is Idle.
         */
        void put(AuthTokenRecord.Id authTokenRecordId, Instant timestamp) {
            synchronized (lock) {
                Instant collision = batch.put(authTokenRecordId, timestamp);
                queuedThroughputMeter.mark();

                if (collision != null) {
                    collisionThroughputMeter.mark();
                }

                schedule();
            }
        }
    }

    /**
     * Applies persisted change events to the store one by one in batch order: an Addition writes
     * the full record, a Touch updates only the touched instant, a Removal deletes by ID, and
     * anything else is logged and skipped.
     */
    void processChangeEventPersistenceOperations(List<ChangeEventContextT> batch) {
        for (AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext : batch) {
            AuthTokenRecord.ChangeEvent<AuthTokenRecordT> event = changeEventContext.getEvent();

            LoggerEx log = context.getLog();
            log.tracef("Persisting %s", event);

            long t0 = timerClock.ticker.getAsLong();

            if (event.isAddition()) {
                AuthTokenRecord.ChangeEvent.Addition<AuthTokenRecordT> addition = event.getAsAddition();
                AuthTokenRecordT authTokenRecord = addition.getAuthTokenRecord();
                authTokenRecordStore.write(authTokenRecord);
            } else if (event.isTouch()) {
                AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT> touch = event.getAsTouch();
                AuthTokenRecord.Id authTokenRecordId = touch.getAuthTokenRecordId();
                Instant timestamp = touch.getTimestamp();
                authTokenRecordStore.touch(authTokenRecordId, timestamp);
            } else if (event.isRemoval()) {
                AuthTokenRecord.ChangeEvent.Removal<AuthTokenRecordT> removal = event.getAsRemoval();
                AuthTokenRecord.Id authTokenRecordId = removal.getAuthTokenRecordId();
                authTokenRecordStore.delete(authTokenRecordId);
            } else {
                log.debugf("Unsupported event '%s'", event);
            }

            // Counts every event handled, including unsupported ones.
            changeEventPersistenceOperationAccumulator.dispatchedThroughputMeter.mark();

            if (log.isDebugEnabled()) {
                log.debugf("Processed %s in %s", event, formatDurationSinceNano(t0));
            }
        }
    }

    /**
     * Batches change events for the store and piggybacks the periodic file synchronization onto
     * those runs. Its lock is the manager itself, so adds from the manager's synchronized methods
     * need no extra monitor.
     */
    class ChangeEventPersistenceOperationAccumulator
        extends AuthTokenManager<AuthTokenRecordT, AuthTokenRecordBuilderT, ChangeEventContextT>.BatchLifecycle<List<ChangeEventContextT>> {

        final String batchSizeGaugeName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME, "batchSize");
        final String queuedThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME, "queuedThroughput");
        final String dispatchedThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME, "dispatchedThroughput");
        final String batchProcessDurationTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME, "batchProcessDuration");
        /**
         * Separate timer for full disk reconciliation, which can take much longer than a normal
         * batch.
         */
        final String synchronizerDurationTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_PERSISTENCE_OPERATION_ACCUMULATOR_METRIC_NAME, "synchronizerDuration");

        private final Meter queuedThroughputMeter = createMeter();
        private final Meter dispatchedThroughputMeter = createMeter();

        private final Timer batchProcessDurationTimer = createTimer();
        private final Timer synchronizerDurationTimer = createTimer();

        /**
         * Guarded by the same lock as the batch state; the synchronizer is driven entirely by this
         * accumulator's runs.
         */
        private FileSynchronizerState fileSynchronizerState = FileSynchronizerState.New.INSTANCE;

        ChangeEventPersistenceOperationAccumulator() {
            // Sharing the manager's monitor means a persistence run's snapshot of the record map
            // is taken while no record mutation can be in progress.
            super(AuthTokenManager.this);
        }

        Meter getQueuedThroughputMeter() { return queuedThroughputMeter; }

        Meter getDispatchedThroughputMeter() { return dispatchedThroughputMeter; }

        Timer getBatchProcessDurationTimer() { return batchProcessDurationTimer; }

        Timer getSynchronizerDurationTimer() { return synchronizerDurationTimer; }

        private int sizeOfBatch() {
            synchronized (lock) {
                return batch.size();
            }
        }

        /**
         * Starts the batch lifecycle and the synchronizer together; the synchronizer must be New,
         * and its first delay begins here.
         */
        @Override
        void onStartup() {
            assert Thread.holdsLock(lock);

            super.onStartup();

            if (!fileSynchronizerState.isNew()) {
                throw new IllegalStateException("already started");
            }

            fileSynchronizerState = FileSynchronizerState.Idle.INSTANCE;
            scheduleFileSynchronizer();

            MetricRegistry registry = context.getMetricRegistry();

            MetricBuilder.newBuilder()
                .registry(registry)
                .name(batchSizeGaugeName)
                .units(BundleUtil.i18n("AuthTokenRecords.ChangeEventPersistenceOperationAccumulator.BatchSizeGaugeUnits"))
                .getOrAddGauge(this::sizeOfBatch);

            registry.meter(queuedThroughputMeterName, this::getQueuedThroughputMeter);
            registry.meter(dispatchedThroughputMeterName, this::getDispatchedThroughputMeter);

            registry.timer(batchProcessDurationTimerName, this::getBatchProcessDurationTimer);
            registry.timer(synchronizerDurationTimerName, this::getSynchronizerDurationTimer);
        }

        @Override
        List<ChangeEventContextT> newBatch() { return new LinkedList<>(); }

        /**
         * Stops the batch lifecycle first, then cancels a pending synchronizer delay without
         * interrupting and marks it Stopped. A Ready or Running synchronizer has nothing to
         * cancel, since its work happens inside a batch run.
         */
        @Override
        void onShutdown() {
            assert Thread.holdsLock(lock);

            super.onShutdown();

            if (fileSynchronizerState.isNew()) {
                throw new IllegalStateException("not started");
            } else if (fileSynchronizerState.isStopped()) {
                throw new IllegalStateException("already stopped");
            } else if (fileSynchronizerState.isScheduled()) {
                FileSynchronizerState.Scheduled scheduled = fileSynchronizerState.getAsScheduled();
                scheduled.scheduledFuture.cancel(false);
            }

            fileSynchronizerState = FileSynchronizerState.Stopped.INSTANCE;

            MetricRegistry registry = context.getMetricRegistry();

            registry.remove(batchSizeGaugeName);

            registry.remove(queuedThroughputMeterName);
            registry.remove(dispatchedThroughputMeterName);

            registry.remove(batchProcessDurationTimerName);
            registry.remove(synchronizerDurationTimerName);
        }

        /**
         * Reconciles the store with a snapshot of memory, where memory wins. It deletes unreadable
         * JSON files, deletes records found only on disk, writes records found only in memory, and
         * rewrites records whose stored value differs from the in-memory one.
         */
        private void sync(Map<AuthTokenRecord.Id, AuthTokenRecordT> authTokenRecordsInMemory) {
            LoggerEx log = context.getLog();

            log.trace("Syncing records...");

            long t0 = timerClock.ticker.getAsLong();

            // A full read of the store; each result is either a parsed record or an error.
            List<AuthTokenRecordStore.ReadResult<AuthTokenRecordT>> readResults = authTokenRecordStore.read();

            if (log.isDebugEnabled()) {
                log.debugf("Read %d records from disk in %s", readResults.size(), formatDurationSinceNano(t0));
            }

            Map<AuthTokenRecord.Id, AuthTokenRecordT> authTokenRecordsOnDisk = new LinkedHashMap<>();
            // Error results without JSON are ignored here, and their files are left in place.
            for (AuthTokenRecordStore.ReadResult<AuthTokenRecordT> readResult : readResults) {
                if (readResult.isSuccess()) {
                    AuthTokenRecordStore.ReadResult.Success<AuthTokenRecordT> successfulReadResult = readResult.getAsSuccess();
                    AuthTokenRecordT authTokenRecord = successfulReadResult.getAuthTokenRecord();
                    AuthTokenRecord.Id authTokenRecordId = authTokenRecord.getId();
                    authTokenRecordsOnDisk.put(authTokenRecordId, authTokenRecord);
                } else if (readResult.isError()) {
                    AuthTokenRecordStore.ReadResult.Error<AuthTokenRecordT> errorReadResult = readResult.getAsError();
                    Optional<JsonElement> optJsonElement = errorReadResult.getJsonElement();

                    // Delete files that hold JSON but could not be read as a record
                    if (optJsonElement.isPresent()) {
                        Exception exception = errorReadResult.getException();
                        Path pathToFile = errorReadResult.getPathToFile();

                        if (log.isDebugEnabled()) {
                            log.debugf("Deleting json file at %s: %s", pathToFile, exception.getMessage());
                        }

                        authTokenRecordStore.delete(pathToFile);
                    }
                }
            }

            // Left is memory and right is disk; values are compared with equals, so a record
            // unchanged on both sides is not rewritten.
            MapDifference<AuthTokenRecord.Id, AuthTokenRecordT> diff = Maps.difference(authTokenRecordsInMemory, authTokenRecordsOnDisk);

            // Records on disk with no in-memory counterpart, such as ones reaped or removed whose
            // deletion has not yet reached the store.
            Collection<AuthTokenRecordT> authTokenRecordsToDelete = diff.entriesOnlyOnRight().values();

            long t1 = timerClock.ticker.getAsLong();

            for (AuthTokenRecordT authTokenRecordToDelete : authTokenRecordsToDelete) {
                log.tracef("Deleting AuthTokenRecord '%s' from disk", authTokenRecordToDelete);

                AuthTokenRecord.Id authTokenRecordId = authTokenRecordToDelete.getId();

                authTokenRecordStore.delete(authTokenRecordId);
            }

            if (log.isDebugEnabled()) {
                log.debugf("Deleted %d AuthTokenRecords on disk in %s", authTokenRecordsToDelete.size(), formatDurationSinceNano(t1));
            }

            // Records in memory with no file, written in full.
            Collection<AuthTokenRecordT> authTokenRecordsToAdd = diff.entriesOnlyOnLeft().values();

            long t2 = timerClock.ticker.getAsLong();

            for (AuthTokenRecordT authTokenRecordToAdd : authTokenRecordsToAdd) {
                log.tracef("Writing new AuthTokenRecord '%s' to disk", authTokenRecordToAdd);
                authTokenRecordStore.write(authTokenRecordToAdd);
            }

            if (log.isDebugEnabled()) {
                log.debugf("Wrote %d new AuthTokenRecords to disk in %s", authTokenRecordsToAdd.size(), formatDurationSinceNano(t2));
            }

            // For differing entries the left, in-memory value is written over the stored one.
            Collection<MapDifference.ValueDifference<AuthTokenRecordT>> authTokenRecordsDiffering = diff.entriesDiffering().values();

            long t3 = timerClock.ticker.getAsLong();

            for (MapDifference.ValueDifference<AuthTokenRecordT> authTokenRecordDiffering : authTokenRecordsDiffering) {
                log.tracef("AuthTokenRecord diff: '%s'", authTokenRecordDiffering);

                AuthTokenRecordT authTokenRecordToUpdate = authTokenRecordDiffering.leftValue();
                log.tracef("Writing updated AuthTokenRecord '%s' to disk", authTokenRecordToUpdate);
                authTokenRecordStore.write(authTokenRecordToUpdate);
            }

            if (log.isDebugEnabled()) {
                log.debugf("Wrote %d updated AuthTokenRecords to disk in %s", authTokenRecordsDiffering.size(), formatDurationSinceNano(t3));
            }

            long elapsed = timerClock.ticker.getAsLong() - t0;

            synchronizerDurationTimer.update(elapsed, TimeUnit.NANOSECONDS);

            if (log.isDebugEnabled()) {
                log.debugf("Records synced in %s", formatDurationNanos(elapsed));
            }
        }

        /**
         * Fires after the maintenance delay. It only marks the synchronizer Ready and requests a
         * batch run, so the sync itself always runs on the worker executor inside a persistence
         * run.
         */
        class FileSynchronizerExecutionTask
            implements Runnable {

            @Override
            public void run() {
                LoggerEx log = context.getLog();

                log.trace("Executing file synchronizer...");

                synchronized (lock) {
                    if (fileSynchronizerState.isScheduled()) {
                        fileSynchronizerState = FileSynchronizerState.Ready.INSTANCE;
                        // If the accumulator is not Idle this schedule does nothing, but the Ready
                        // flag survives and the current run reschedules when it finishes.
                        schedule();

                        log.debug("File synchronizer will run after next batch of change events are persisted.");
                    } else {
                        log.debugf("File synchronizer execution aborted: state is %s", fileSynchronizerState);
                    }
                }
            }
        }

        /**
         * Precondition: the lock is held. It only acts from Idle, so calling it after every run
         * re-arms the synchronizer exactly once per completed sync.
         */
        private void scheduleFileSynchronizer() {
            assert Thread.holdsLock(lock);

            LoggerEx log = context.getLog();

            log.trace("Scheduling file synchronizer...");

            if (fileSynchronizerState.isIdle()) {
                int delay = config.getAuthTokenRecordsMaintenanceRateMillis();

                // Negative disables file synchronization and leaves the synchronizer Idle.
                if (delay < 0) {
                    log.debugf("File synchronizer scheduling aborted: configured delay is %d ms", delay);
                    return;
                }

                ScheduledExecutorService scheduledExecutorService = context.getScheduledExecutorService();

                FileSynchronizerExecutionTask task = new FileSynchronizerExecutionTask();
                ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(task, delay, TimeUnit.MILLISECONDS);

                fileSynchronizerState = new FileSynchronizerState.Scheduled(scheduledFuture);

                log.debugf("Scheduled file synchronizer with delay of %d ms", delay);
            } else {
                log.debugf("File synchronizer scheduling aborted: state is %s", fileSynchronizerState);
            }
        }

        /**
         * Times and logs one persistence batch; the store calls live in
         * processChangeEventPersistenceOperations.
         */
        void process(List<ChangeEventContextT> snapshot) {
            LoggerEx log = context.getLog();

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Persisting %s", snapshot);
                } else {
                    log.debugf("Persisting batch of %d ChangeEvent(s)...", snapshot.size());
                }
            }

            long t0 = timerClock.ticker.getAsLong();

            processChangeEventPersistenceOperations(snapshot);

            long elapsed = timerClock.ticker.getAsLong() - t0;

            batchProcessDurationTimer.update(elapsed, TimeUnit.NANOSECONDS);

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.debugf("Persisted %s in %s", snapshot, formatDurationNanos(elapsed));
                } else {
                    log.debugf("Persisted batch of %d ChangeEvent(s) in %s", snapshot.size(), formatDurationNanos(elapsed));
                }
            }
        }

        /**
         * Swaps out the batch and, if the synchronizer is Ready, copies the record map under the
         * lock. It then persists the snapshot and syncs outside the lock, and finally returns to
         * Idle and re-arms both the batch and the synchronizer.
         */
        @Override
        void run() {
            LoggerEx log = context.getLog();

            log.trace("Running persistence batch...");

            long t0 = timerClock.ticker.getAsLong();

            List<ChangeEventContextT> snapshot;
            Map<AuthTokenRecord.Id, AuthTokenRecordT> authTokenRecordsInMemory;
            synchronized (lock) {
                BatchLifecycleState currentState = onBeforeRun();
                if (!currentState.isRunning()) return;

                snapshot = batch;
                batch = newBatch();

                // Claiming Ready here, under the same monitor as record mutations, ties the sync
                // to the record state as of this moment.
                if (fileSynchronizerState.isReady()) {
                    fileSynchronizerState = FileSynchronizerState.Running.INSTANCE;
                    // An immutable copy, so records changing during the slow disk work do not
                    // affect the comparison.
                    authTokenRecordsInMemory = Map.copyOf(authTokenRecordsMap);
                } else {
                    authTokenRecordsInMemory = null;
                }
            }

            process(snapshot);

            // The sync runs after the batch so events queued before the snapshot are already in
            // the store, leaving the diff to catch only what events missed.
            if (authTokenRecordsInMemory != null) {
                sync(authTokenRecordsInMemory);
            }

            synchronized (lock) {
                BatchLifecycleState currentState = onAfterRun();
                if (!currentState.isIdle()) return;

                // Only a sync this run performed is finished; a synchronizer that became Ready
                // during the run stays Ready.
                if (fileSynchronizerState.isRunning()) {
                    fileSynchronizerState = FileSynchronizerState.Idle.INSTANCE;
                }

                // Reschedule for leftover events or for a synchronizer that became Ready mid-run
                // and could not schedule itself while the accumulator was busy.
                if (!batch.isEmpty() || fileSynchronizerState.isReady()) {
                    schedule();
                }

                // Re-arms the synchronizer delay only if it just went back to Idle; otherwise the
                // call only logs.
                scheduleFileSynchronizer();
            }

            if (log.isDebugEnabled()) {
                log.debugf("Ran persistence batch in %s", formatDurationSinceNano(t0));
            }
        }

        /**
         * Always present; 1000 ms becomes 1,000,000,000 ns.
         */
        @Override
        Optional<Long> getCoolDownNanos() {
            int coolDownMillis = config.getAuthTokenRecordsPersistenceBatchCoolDownMillis();

            long coolDownNanos = TimeUnit.MILLISECONDS.toNanos(coolDownMillis);
            return Optional.of(coolDownNanos);
        }

        /**
         * Queues one event and asks for a run; callers already hold the manager's monitor, which
         * is this lock, so the re-entry adds no blocking.
         */
        void add(ChangeEventContextT event) {
            synchronized (lock) {
                batch.add(event);
                queuedThroughputMeter.mark();

                schedule();
            }
        }

        /**
         * Marks the queued meter by the number of events added in one step.
         */
        void addAll(Collection<? extends ChangeEventContextT> events) {
            synchronized (lock) {
                batch.addAll(events);
                queuedThroughputMeter.mark(events.size());

                schedule();
            }
        }
    }

    ChangeEventPersistenceOperationAccumulator getChangeEventPersistenceOperationAccumulator() {
        return changeEventPersistenceOperationAccumulator;
    }

    /**
     * Converts by truncation: 2,999,999 ns becomes 2 ms before formatting.
     */
    private static String formatDurationNanos(long durationNanos) {
        long durationMillis = TimeUnit.NANOSECONDS.toMillis(durationNanos);
        return FormatUtil.formatDuration(durationMillis);
    }

    /**
     * Elapsed time from a ticker reading taken earlier, formatted the same way.
     */
    private String formatDurationSinceNano(long startNanos) {
        long durationNanos = timerClock.ticker.getAsLong() - startNanos;
        return formatDurationNanos(durationNanos);
    }

    /**
     * One item in the distribution queue: either an event to deliver or a change to the listener
     * registry. Both kinds share one queue so registration and delivery keep the order in which
     * they were requested.
     */
    @SuppressWarnings("ClassCanBeRecord")
    static abstract class ChangeEventDistributionOperation<AuthTokenRecordT extends AuthTokenRecord> {

        /**
         * Carries the event context; equality is by that context.
         */
        static class ChangeEventDistribution<AuthTokenRecordT extends AuthTokenRecord>
            extends ChangeEventDistributionOperation<AuthTokenRecordT> {

            final AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext;

            ChangeEventDistribution(AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext) {
                this.changeEventContext = Objects.requireNonNull(changeEventContext, "changeEventContext cannot be null");
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                ChangeEventDistribution<?> that = (ChangeEventDistribution<?>)o;
                return Objects.equals(changeEventContext, that.changeEventContext);
            }

            @Override
            public int hashCode() {
                return Objects.hash(changeEventContext);
            }

            @Override
            public String toString() {
                return "AuthTokenRecords.ChangeEventDistributionOperation.ChangeEventDistribution{" +
                    "changeEventContext=" + changeEventContext +
                    '}';
            }

            @Override
            Type getType() { return Type.CHANGE_EVENT_DISTRIBUTION; }

            @Override
            boolean isChangeEventDistribution() {
                return true;
            }

            @Override
            ChangeEventDistribution<AuthTokenRecordT> getAsChangeEventDistribution() {
                return this;
            }

            static <AuthTokenRecordT extends AuthTokenRecord> ChangeEventDistribution<AuthTokenRecordT> of(AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext) {
                return new ChangeEventDistribution<>(changeEventContext);
            }
        }

        /**
         * A pending addition or removal of one listener for one record ID, applied only when the
         * distribution run reaches it.
         */
        static abstract class ChangeEventListenersMutation<AuthTokenRecordT extends AuthTokenRecord>
            extends ChangeEventDistributionOperation<AuthTokenRecordT> {

            final AuthTokenRecord.Id authTokenRecordId;
            final AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener;

            ChangeEventListenersMutation(
                AuthTokenRecord.Id authTokenRecordId,
                AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener
            ) {
                this.authTokenRecordId = Objects.requireNonNull(authTokenRecordId, "authTokenRecordId must not be null");
                this.changeEventListener = Objects.requireNonNull(changeEventListener, "changeEventListener must not be null");
            }

            boolean isAddition() { return false; }

            boolean isRemoval() { return false; }

            /**
             * Equality covers ID and listener but not the concrete subclass beyond getClass, so an
             * Addition never equals a Removal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                ChangeEventListenersMutation<?> that = (ChangeEventListenersMutation<?>)o;
                return Objects.equals(authTokenRecordId, that.authTokenRecordId) && Objects.equals(changeEventListener, that.changeEventListener);
            }

            @Override
            public int hashCode() {
                return Objects.hash(authTokenRecordId, changeEventListener);
            }

            @Override
            Type getType() { return Type.CHANGE_EVENT_LISTENERS_MUTATION; }

            @Override
            boolean isChangeEventListenersMutation() {
                return true;
            }

            @Override
            ChangeEventListenersMutation<AuthTokenRecordT> getAsChangeEventListenersMutation() {
                return this;
            }

            /**
             * Registers the listener for the ID when processed; registering the same pair twice
             * stores it twice.
             */
            static class Addition<AuthTokenRecordT extends AuthTokenRecord>
                extends ChangeEventListenersMutation<AuthTokenRecordT> {

                Addition(
                    AuthTokenRecord.Id authTokenRecordId,
                    AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener
                ) {
                    super(authTokenRecordId, changeEventListener);
                }

                @Override
                boolean isAddition() { return true; }

                @Override
                public String toString() {
                    return "AuthTokenRecords.ChangeEventDistributionOperation.ChangeEventListenersMutation.Addition{" +
                        "authTokenRecordId=" + authTokenRecordId +
                        ", changeEventListener=" + changeEventListener +
                        '}';
                }

                static <AuthTokenRecordT extends AuthTokenRecord> Addition<AuthTokenRecordT> of(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
                    return new Addition<>(authTokenRecordId, changeEventListener);
                }
            }

            /**
             * Unregisters one matching listener entry for the ID when processed.
             */
            static class Removal<AuthTokenRecordT extends AuthTokenRecord>
                extends ChangeEventListenersMutation<AuthTokenRecordT> {

                Removal(
                    AuthTokenRecord.Id authTokenRecordId,
                    AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener
                ) {
                    super(authTokenRecordId, changeEventListener);
                }

                @Override
                boolean isRemoval() { return true; }

                @Override
                public String toString() {
                    return "AuthTokenRecords.ChangeEventDistributionOperation.ChangeEventListenersMutation.Removal{" +
                        "authTokenRecordId=" + authTokenRecordId +
                        ", changeEventListener=" + changeEventListener +
                        '}';
                }

                static <AuthTokenRecordT extends AuthTokenRecord> Removal<AuthTokenRecordT> of(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
                    return new Removal<>(authTokenRecordId, changeEventListener);
                }
            }
        }

        /**
         * Key used to bucket operations in a batch and to read per-kind batch sizes for the
         * gauges.
         */
        enum Type {
            CHANGE_EVENT_DISTRIBUTION,
            CHANGE_EVENT_LISTENERS_MUTATION,
        }

        abstract Type getType();

        boolean isChangeEventDistribution() {
            return false;
        }

        ChangeEventDistribution<AuthTokenRecordT> getAsChangeEventDistribution() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        boolean isChangeEventListenersMutation() {
            return false;
        }

        ChangeEventListenersMutation<AuthTokenRecordT> getAsChangeEventListenersMutation() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }
    }

    /**
     * Queue of distribution operations bucketed by type but still iterable in overall insertion
     * order.
     */
    static class ChangeEventDistributionOperationBatch<AuthTokenRecordT extends AuthTokenRecord> {

        /**
         * LinkedListMultimap keeps a single insertion order across keys, so values() replays
         * operations of both types interleaved exactly as they were added; the expected key count
         * of two matches the two types.
         */
        final LinkedListMultimap<
            ChangeEventDistributionOperation.Type,
            ChangeEventDistributionOperation<AuthTokenRecordT>
        > changeEventDistributionOperations = LinkedListMultimap.create(2);

        /**
         * Files the operation under its own type, which is what the per-type gauges count.
         */
        void add(ChangeEventDistributionOperation<AuthTokenRecordT> changeEventDistributionOperation) {
            ChangeEventDistributionOperation.Type changeEventDistributionOperationType = changeEventDistributionOperation.getType();
            changeEventDistributionOperations.put(changeEventDistributionOperationType, changeEventDistributionOperation);
        }

        void addAll(Collection<? extends ChangeEventDistributionOperation<AuthTokenRecordT>> changeEventDistributionOperations) {
            changeEventDistributionOperations.forEach(this::add);
        }

        @Override
        public String toString() {
            return "AuthTokenRecords.ChangeEventDistributionOperationBatch{" +
                "changeEventDistributionOperations=" + changeEventDistributionOperations +
                '}';
        }
    }

    /**
     * Batches processing of (subscribed) change events and manages change event listeners.
     */
    class ChangeEventDistributionOperationAccumulator
        extends AuthTokenManager<AuthTokenRecordT, AuthTokenRecordBuilderT, ChangeEventContextT>.BatchLifecycle<ChangeEventDistributionOperationBatch<AuthTokenRecordT>> {

        final String changeEventDistributionBatchSizeGaugeName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_DISTRIBUTIONS_METRIC_NAME, "batchSize");
        final String changeEventListenersMutationBatchSizeGaugeName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_LISTENERS_MUTATIONS_METRIC_NAME, "batchSize");

        final String queuedChangeEventDistributionThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_DISTRIBUTIONS_METRIC_NAME, "queuedThroughput");
        final String dispatchedChangeEventDistributionThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_DISTRIBUTIONS_METRIC_NAME, "dispatchedThroughput");
        final String queuedChangeEventListenersMutationThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_LISTENERS_MUTATIONS_METRIC_NAME, "queuedThroughput");
        final String dispatchedChangeEventListenersMutationThroughputMeterName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, CHANGE_EVENT_LISTENERS_MUTATIONS_METRIC_NAME, "dispatchedThroughput");
        final String batchProcessDurationTimerName = MetricRegistry.name(METRIC_NAME_PREFIX, getTypeMetricName(), CHANGE_EVENT_DISTRIBUTION_OPERATION_ACCUMULATOR_METRIC_NAME, "batchProcessDuration");

        /**
         * Queued and dispatched meters are kept separately for distributions and listener
         * mutations.
         */
        private final Meter queuedChangeEventDistributionThroughputMeter = createMeter();
        private final Meter dispatchedChangeEventDistributionThroughputMeter = createMeter();

        private final Meter queuedChangeEventListenersMutationThroughputMeter = createMeter();
        private final Meter dispatchedChangeEventListenersMutationThroughputMeter = createMeter();

        private final Timer batchProcessDurationTimer = createTimer();

        Meter getQueuedChangeEventDistributionThroughputMeter() { return queuedChangeEventDistributionThroughputMeter; }

        Meter getDispatchedChangeEventDistributionThroughputMeter() { return dispatchedChangeEventDistributionThroughputMeter; }

        Meter getQueuedChangeEventListenersMutationThroughputMeter() { return queuedChangeEventListenersMutationThroughputMeter; }

        Meter getDispatchedChangeEventListenersMutationThroughputMeter() { return dispatchedChangeEventListenersMutationThroughputMeter; }

        Timer getBatchProcessDurationTimer() { return batchProcessDurationTimer; }

        /**
         * Gauge supplier; synchronizing on this matches the default lock, since this accumulator
         * uses itself as its lock.
         */
        private int sizeOfBatch(ChangeEventDistributionOperation.Type changeEventDistributionOperationType) {
            synchronized (this) {
                return batch.changeEventDistributionOperations.get(changeEventDistributionOperationType).size();
            }
        }

        private int sizeOfChangeEventDistributionBatch() {
            return sizeOfBatch(ChangeEventDistributionOperation.Type.CHANGE_EVENT_DISTRIBUTION);
        }

        private int sizeOfChangeEventListenersMutationBatch() {
            return sizeOfBatch(ChangeEventDistributionOperation.Type.CHANGE_EVENT_LISTENERS_MUTATION);
        }

        /**
         * Registers the two per-type batch size gauges, four meters and the duration timer after
         * the base startup.
         */
        @Override
        void onStartup() {
            super.onStartup();

            MetricRegistry registry = context.getMetricRegistry();

            MetricBuilder.newBuilder()
                .registry(registry)
                .name(changeEventDistributionBatchSizeGaugeName)
                .units(BundleUtil.i18n("AuthTokenRecords.ChangeEventDistributionOperationAccumulator.ChangeEventDistributionBatchSizeGaugeUnits")).getOrAddGauge(this::sizeOfChangeEventDistributionBatch);

            MetricBuilder.newBuilder()
                .registry(registry)
                .name(changeEventListenersMutationBatchSizeGaugeName)
                .units(BundleUtil.i18n("AuthTokenRecords.ChangeEventDistributionOperationAccumulator.ChangeEventListenersMutationBatchSizeGaugeUnits")).getOrAddGauge(this::sizeOfChangeEventListenersMutationBatch);

            registry.meter(queuedChangeEventDistributionThroughputMeterName, this::getQueuedChangeEventDistributionThroughputMeter);
            registry.meter(dispatchedChangeEventDistributionThroughputMeterName, this::getDispatchedChangeEventDistributionThroughputMeter);

            registry.meter(queuedChangeEventListenersMutationThroughputMeterName, this::getQueuedChangeEventListenersMutationThroughputMeter);
            registry.meter(dispatchedChangeEventListenersMutationThroughputMeterName, this::getDispatchedChangeEventListenersMutationThroughputMeter);

            registry.timer(batchProcessDurationTimerName, this::getBatchProcessDurationTimer);
        }

        /**
         * Unregisters the same seven metrics after the base shutdown.
         */
        @Override
        void onShutdown() {
            super.onShutdown();

            MetricRegistry registry = context.getMetricRegistry();

            registry.remove(changeEventDistributionBatchSizeGaugeName);
            registry.remove(changeEventListenersMutationBatchSizeGaugeName);

            registry.remove(queuedChangeEventDistributionThroughputMeterName);
            registry.remove(dispatchedChangeEventDistributionThroughputMeterName);

            registry.remove(queuedChangeEventListenersMutationThroughputMeterName);
            registry.remove(dispatchedChangeEventListenersMutationThroughputMeterName);

            registry.remove(batchProcessDurationTimerName);
        }

        /**
         * A fresh empty batch for each run.
         */
        @Override
        ChangeEventDistributionOperationBatch<AuthTokenRecordT> newBatch() { return new ChangeEventDistributionOperationBatch<>(); }

        /**
         * Delivers one event to one listener; an exception is logged at debug level and swallowed
         * so the remaining listeners still receive the event.
         */
        private void distributeChangeEvent(AuthTokenRecord.ChangeEvent<AuthTokenRecordT> changeEvent, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
            LoggerEx log = context.getLog();

            log.tracef("Distributing %s to %s", changeEvent, changeEventListener);

            long t0 = timerClock.ticker.getAsLong();

            try {
                changeEventListener.handle(changeEvent);
            } catch (Exception e) {
                log.debugf("Uncaught exception distributing %s to %s", changeEvent, changeEventListener, e);
            }

            if (log.isTraceEnabled()) {
                log.tracef("Distributed %s to %s in %s", changeEvent, changeEventListener, formatDurationSinceNano(t0));
            }
        }

        /**
         * Delivers to listeners one at a time in registration order on the worker thread; a slow
         * listener delays every later one and the rest of the batch.
         */
        private void distributeChangeEvent(AuthTokenRecord.ChangeEvent<AuthTokenRecordT> changeEvent, Collection<AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT>> changeEventListeners) {
            LoggerEx log = context.getLog();

            if (log.isTraceEnabled()) {
                log.tracef("Distributing %s to %s", changeEvent, changeEventListeners);
            }

            long t0 = timerClock.ticker.getAsLong();

            for (AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener : changeEventListeners) {
                distributeChangeEvent(changeEvent, changeEventListener);
            }

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Distributed %s to %s in %s", changeEvent, changeEventListeners, formatDurationSinceNano(t0));
                } else {
                    log.debugf("Distributed %s to %d ChangeEvent Listener(s) in %s", changeEvent, changeEventListeners.size(), formatDurationSinceNano(t0));
                }
            }
        }

        /**
         * Looks up listeners for the event's record ID only, so listeners never see events for
         * other records.
         */
        private void distributeChangeEvent(AuthTokenRecord.ChangeEvent<AuthTokenRecordT> changeEvent) {
            LoggerEx log = context.getLog();

            log.tracef("Distributing %s", changeEvent);

            long t0 = timerClock.ticker.getAsLong();

            AuthTokenRecord.Id authTokenRecordId = changeEvent.getAuthTokenRecordId();

            // A multimap lookup for an unregistered ID returns an empty collection, so the event
            // is simply dropped.
            Collection<AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT>> changeEventListeners = changeEventListenersCollection.get(authTokenRecordId);

            distributeChangeEvent(changeEvent, changeEventListeners);

            dispatchedChangeEventDistributionThroughputMeter.mark();

            if (log.isDebugEnabled()) {
                log.debugf("Distributed %s in %s", changeEvent, formatDurationSinceNano(t0));
            }
        }

        /**
         * Applies a queued registry change; the listener map is only mutated from here, on a
         * distribution run.
         */
        private void mutateChangeEventListeners(ChangeEventDistributionOperation.ChangeEventListenersMutation<AuthTokenRecordT> changeEventListenerMutation) {
            LoggerEx log = context.getLog();

            log.tracef("Processing %s", changeEventListenerMutation);

            long t0 = timerClock.ticker.getAsLong();

            if (changeEventListenerMutation.isAddition()) {
                changeEventListenersCollection.put(changeEventListenerMutation.authTokenRecordId, changeEventListenerMutation.changeEventListener);
            } else if (changeEventListenerMutation.isRemoval()) {
                // Removes a single matching pair, so a listener registered twice needs two
                // removals to stop receiving events.
                changeEventListenersCollection.remove(changeEventListenerMutation.authTokenRecordId, changeEventListenerMutation.changeEventListener);
            } else {
                log.debugf("Unsupported ChangeEventListenerMutation %s", changeEventListenerMutation);
            }

            dispatchedChangeEventListenersMutationThroughputMeter.mark();

            if (log.isDebugEnabled()) {
                log.debugf("Processed %s in %s", changeEventListenerMutation, formatDurationSinceNano(t0));
            }
        }

        /**
         * Dispatches one operation by kind; unknown kinds are logged and skipped.
         */
        private void process(ChangeEventDistributionOperation<AuthTokenRecordT> changeEventDistributionOperation) {
            LoggerEx log = context.getLog();

            log.tracef("Processing %s", changeEventDistributionOperation);

            long t0 = timerClock.ticker.getAsLong();

            if (changeEventDistributionOperation.isChangeEventDistribution()) {
                ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT> changeEventDistribution = changeEventDistributionOperation.getAsChangeEventDistribution();
                AuthTokenRecord.ChangeEvent<AuthTokenRecordT> changeEvent = changeEventDistribution.changeEventContext.getEvent();
                distributeChangeEvent(changeEvent);
            } else if (changeEventDistributionOperation.isChangeEventListenersMutation()) {
                ChangeEventDistributionOperation.ChangeEventListenersMutation<AuthTokenRecordT> changeEventListenersMutation = changeEventDistributionOperation.getAsChangeEventListenersMutation();
                mutateChangeEventListeners(changeEventListenersMutation);
            } else {
                log.debugf("Skipping unsupported ChangeEventDistributionOperation %s", changeEventDistributionOperation);
            }

            if (log.isDebugEnabled()) {
                log.debugf("Processed %s in %s", changeEventDistributionOperation, formatDurationSinceNano(t0));
            }
        }

        /**
         * Processes the whole snapshot in insertion order and records the batch duration.
         */
        private void process(ChangeEventDistributionOperationBatch<AuthTokenRecordT> snapshot) {
            LoggerEx log = context.getLog();

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Processing %s", snapshot);
                } else {
                    log.debugf("Processing batch of %d ChangeEventDistributionOperation(s)...", snapshot.changeEventDistributionOperations.size());
                }
            }

            long t0 = timerClock.ticker.getAsLong();

            // Ordered replay means a listener added before an event was fired receives that event,
            // and one removed before it does not.
            snapshot.changeEventDistributionOperations.values().forEach(this::process);

            long elapsed = timerClock.ticker.getAsLong() - t0;

            batchProcessDurationTimer.update(elapsed, TimeUnit.NANOSECONDS);

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Processed %s in %s", snapshot, formatDurationNanos(elapsed));
                } else {
                    log.debugf("Processed batch of %d ChangeEventDistributionOperation(s) in %s", snapshot.changeEventDistributionOperations.size(), formatDurationNanos(elapsed));
                }
            }
        }

        /**
         * Same shape as the other runs: swap under the lock, process outside it, reschedule if
         * more operations arrived meanwhile.
         */
        @Override
        void run() {
            ChangeEventDistributionOperationBatch<AuthTokenRecordT> snapshot;
            // Synchronizing on this is the lock here, since this accumulator uses the default
            // lock.
            synchronized (this) {
                BatchLifecycleState currentState = onBeforeRun();
                if (!currentState.isRunning()) return;

                snapshot = batch;
                batch = newBatch();
            }

            process(snapshot);

            synchronized (this) {
                BatchLifecycleState currentState = onAfterRun();
                if (!currentState.isIdle()) return;

                // With no cool down, any leftover operations trigger an immediate follow-up run.
                if (!batch.changeEventDistributionOperations.isEmpty()) {
                    schedule();
                }
            }
        }

        /**
         * No cool down, so event delivery is never delayed beyond the current run.
         */
        @Override
        Optional<Long> getCoolDownNanos() { return Optional.empty(); }

        /**
         * Synchronized methods lock this, which is the lock used by schedule, so adds and the
         * state check happen atomically.
         */
        synchronized void addChangeEventDistribution(ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT> changeEventDistribution) {
            batch.add(changeEventDistribution);
            queuedChangeEventDistributionThroughputMeter.mark();

            schedule();
        }

        synchronized void addChangeEventDistributions(Collection<? extends ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT>> changeEventDistributions) {
            batch.addAll(changeEventDistributions);
            queuedChangeEventDistributionThroughputMeter.mark(changeEventDistributions.size());

            schedule();
        }

        synchronized void addChangeEventListenersMutation(ChangeEventDistributionOperation.ChangeEventListenersMutation<AuthTokenRecordT> changeEventListenersMutation) {
            batch.add(changeEventListenersMutation);
            queuedChangeEventListenersMutationThroughputMeter.mark();

            schedule();
        }

        /**
         * Wraps one event context as a distribution and queues it.
         */
        void addChangeEvent(AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext) {
            ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT> changeEventDistribution = ChangeEventDistributionOperation.ChangeEventDistribution.of(changeEventContext);
            addChangeEventDistribution(changeEventDistribution);
        }

        /**
         * Wraps all contexts first, then queues them in a single locked step so they stay
         * contiguous in the batch.
         */
        void addChangeEvents(Collection<? extends AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT>> changeEventContexts) {
            List<ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT>> changeEventDistributions = new LinkedList<>();
            for (AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT> changeEventContext : changeEventContexts) {
                ChangeEventDistributionOperation.ChangeEventDistribution<AuthTokenRecordT> changeEventDistribution = ChangeEventDistributionOperation.ChangeEventDistribution.of(changeEventContext);
                changeEventDistributions.add(changeEventDistribution);
            }

            addChangeEventDistributions(changeEventDistributions);
        }

        /**
         * Queues the registration rather than applying it, keeping it ordered with events already
         * in the queue.
         */
        void addChangeEventListener(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
            ChangeEventDistributionOperation.ChangeEventListenersMutation<AuthTokenRecordT> changeEventListenerAddition = ChangeEventDistributionOperation.ChangeEventListenersMutation.Addition.of(authTokenRecordId, changeEventListener);
            addChangeEventListenersMutation(changeEventListenerAddition);
        }

        void removeChangeEventListener(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
            ChangeEventDistributionOperation.ChangeEventListenersMutation<AuthTokenRecordT> changeEventListenerRemoval = ChangeEventDistributionOperation.ChangeEventListenersMutation.Removal.of(authTokenRecordId, changeEventListener);
            addChangeEventListenersMutation(changeEventListenerRemoval);
        }
    }

    ChangeEventDistributionOperationAccumulator getChangeEventDistributionOperationAccumulator() {
        return changeEventDistributionOperationAccumulator;
    }

    /**
     * Sends the same event context to persistence and to distribution; callers in the shown code
     * hold the manager's monitor, so both queues see events in the same order.
     */
    void fireChangeEvent(ChangeEventContextT changeEventContext) {
        changeEventPersistenceOperationAccumulator.add(changeEventContext);
        changeEventDistributionOperationAccumulator.addChangeEvent(changeEventContext);
    }

    /**
     * Batch form of fireChangeEvent, used by the cleaner and the touch batch.
     */
    void fireChangeEvents(Collection<? extends ChangeEventContextT> changeEventContexts) {
        changeEventPersistenceOperationAccumulator.addAll(changeEventContexts);
        changeEventDistributionOperationAccumulator.addChangeEvents(changeEventContexts);
    }

    /**
     * Synchronized with every event-firing path, so the record returned reflects exactly the
     * events queued before the registration, and the listener receives every later event for that
     * ID. The record is filtered for validity and is empty if missing or expired.
     */
    public synchronized Optional<AuthTokenRecordT> addChangeEventListener(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
        changeEventDistributionOperationAccumulator.addChangeEventListener(authTokenRecordId, changeEventListener);
        return get(authTokenRecordId);
    }

    /**
     * Queued like the addition; events already ahead of it in the queue are still delivered to the
     * listener.
     */
    public synchronized void removeChangeEventListener(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecord.ChangeEvent.Listener<AuthTokenRecordT> changeEventListener) {
        changeEventDistributionOperationAccumulator.removeChangeEventListener(authTokenRecordId, changeEventListener);
    }

    /**
     * A snapshot of every stored record, including ones that would fail validity, since no filter
     * is applied here.
     */
    public List<AuthTokenRecordT> get() {
        return List.copyOf(authTokenRecordsMap.values());
    }

    /**
     * A snapshot of the current IDs, unaffected by later additions or removals.
     */
    protected Set<AuthTokenRecord.Id> getRecordIds() {
        return Set.copyOf(authTokenRecordsMap.keySet());
    }

    /**
     * Raw lookup without validity filtering, for internal callers.
     */
    Optional<AuthTokenRecordT> doGet(AuthTokenRecord.Id authTokenRecordId) {
        AuthTokenRecordT authTokenRecord = authTokenRecordsMap.get(authTokenRecordId);
        return Optional.ofNullable(authTokenRecord);
    }

    /**
     * Public lookup: a stored record that is expired or inactive, or whose timeout settings cannot
     * be obtained, is reported as absent even though it remains in the map until reaped.
     */
    public Optional<AuthTokenRecordT> get(AuthTokenRecord.Id authTokenRecordId) {
        return doGet(authTokenRecordId).filter(this::isValid);
    }

    /**
     * Precondition: the manager's monitor is held. It inserts only when the ID is free and returns
     * the existing record otherwise.
     */
    Optional<AuthTokenRecordT> doAdd(AuthTokenRecordT authTokenRecord) {
        assert Thread.holdsLock(this);

        AuthTokenRecord.Id authTokenRecordId = authTokenRecord.getId();

        AuthTokenRecordT oldAuthTokenRecord = authTokenRecordsMap.putIfAbsent(authTokenRecordId, authTokenRecord);
        return Optional.ofNullable(oldAuthTokenRecord);
    }

    /**
     * Adds a record if its ID is unused and fires an Addition event. On a duplicate ID the stored
     * record is kept, returned, and no event fires; an empty result means the new record was
     * stored.
     */
    public synchronized Optional<AuthTokenRecordT> add(AuthTokenRecordT authTokenRecord) {
        Optional<AuthTokenRecordT> optOldAuthTokenRecord = doAdd(authTokenRecord);

        if (optOldAuthTokenRecord.isEmpty()) {
            AuthTokenRecord.ChangeEvent.Addition<AuthTokenRecordT> additionEvent = AuthTokenRecord.ChangeEvent.Addition.of(authTokenRecord);
            ChangeEventContextT additionEventContext = getChangeEventContext(additionEvent);
            fireChangeEvent(additionEventContext);
        }

        return optOldAuthTokenRecord;
    }

    /**
     * Atomic compare-and-replace that returns true on failure, so callers write while
     * (update(...)) to retry until the swap succeeds.
     */
    boolean update(AuthTokenRecord.Id authTokenRecordId, AuthTokenRecordT oldAuthTokenRecord, AuthTokenRecordT newAuthTokenRecord) {
        return !authTokenRecordsMap.replace(authTokenRecordId, oldAuthTokenRecord, newAuthTokenRecord);
    }

    /**
     * Synchronous touch: returns the updated record and fires a Touch event. A missing or invalid
     * record gives empty; a timestamp not later than the current touched instant returns the
     * record unchanged and fires nothing.
     */
    public synchronized Optional<AuthTokenRecordT> getAndTouch(AuthTokenRecord.Id authTokenRecordId, Instant timestamp) {
        AuthTokenRecordT oldAuthTokenRecord, newAuthTokenRecord;
        do {
            oldAuthTokenRecord = authTokenRecordsMap.get(authTokenRecordId);
            if (oldAuthTokenRecord == null) return Optional.empty();
            if (! isValid(oldAuthTokenRecord)) return Optional.empty();

            Instant touched = oldAuthTokenRecord.getTouched();
            // For example, with touched at T+10s, a request at T+10s or earlier returns the stored
            // record as is.
            if (timestamp.isBefore(touched) || timestamp.equals(touched)) return Optional.of(oldAuthTokenRecord); // Stale touch request

            newAuthTokenRecord =
                builder(oldAuthTokenRecord)
                    .setTouched(timestamp)
                    .build();
        }
        while (update(authTokenRecordId, oldAuthTokenRecord, newAuthTokenRecord));

        // Fired after the loop, so the event only reflects a replace that actually succeeded.
        AuthTokenRecord.ChangeEvent.Touch<AuthTokenRecordT> touchEvent = AuthTokenRecord.ChangeEvent.Touch.of(authTokenRecordId, timestamp);
        ChangeEventContextT touchEventContext = getChangeEventContext(touchEvent);
        fireChangeEvent(touchEventContext);

        return Optional.of(newAuthTokenRecord);
    }

    /**
     * Asynchronous touch: it only queues the instant, and the record, store and listeners change
     * on a later batch run, so an immediate get may still show the old touched instant.
     */
    public void touch(AuthTokenRecord.Id authTokenRecordId, Instant timestamp) {
        touchEventAccumulator.put(authTokenRecordId, timestamp);
    }

    /**
     * Precondition: the manager's monitor is held.
     */
    Optional<AuthTokenRecordT> doRemove(AuthTokenRecord.Id authTokenRecordId) {
        assert Thread.holdsLock(this);

        AuthTokenRecordT authTokenRecord = authTokenRecordsMap.remove(authTokenRecordId);
        return Optional.ofNullable(authTokenRecord);
    }

    /**
     * Removes and fires a Removal event only when a record existed; removing an unknown ID returns
     * empty and fires nothing.
     */
    public synchronized Optional<AuthTokenRecordT> remove(AuthTokenRecord.Id authTokenRecordId) {
        Optional<AuthTokenRecordT> optAuthTokenRecord = doRemove(authTokenRecordId);

        if (optAuthTokenRecord.isPresent()) {
            AuthTokenRecord.ChangeEvent.Removal<AuthTokenRecordT> removalEvent = AuthTokenRecord.ChangeEvent.Removal.of(authTokenRecordId);
            ChangeEventContextT removalEventContext = getChangeEventContext(removalEvent);
            fireChangeEvent(removalEventContext);
        }

        return optAuthTokenRecord;
    }

    /**
     * Precondition: the manager's monitor is held. It removes every record that fails validity and
     * appends them to the caller's list, timing the phase with the cleaner's reaper timer.
     */
    void reap(List<AuthTokenRecordT> removedRecords) {
        assert Thread.holdsLock(this);

        LoggerEx log = context.getLog();

        log.debugf("Reaping invalid AuthTokenRecord(s)...");

        long t0 = timerClock.ticker.getAsLong();

        final int originalSize = removedRecords.size();

        // The concurrent map's iterator supports remove, so invalid entries are deleted in place
        // without building a second list.
        for (Iterator<AuthTokenRecordT> authTokenRecordsIterator = authTokenRecordsMap.values().iterator(); authTokenRecordsIterator.hasNext();) {
            AuthTokenRecordT authTokenRecord = authTokenRecordsIterator.next();

            if (!isValid(authTokenRecord)) {
                log.debugf("Reaping invalid AuthTokenRecord '%s'", authTokenRecord);

                authTokenRecordsIterator.remove();
                removedRecords.add(authTokenRecord);
            }
        }

        long elapsed = timerClock.ticker.getAsLong() - t0;

        // The reaper timer belongs to the cleaner but is updated here, since reaping is done by
        // the manager.
        cleaner.reaperTimer.update(elapsed, TimeUnit.NANOSECONDS);

        if (log.isDebugEnabled()) {
            if (log.isTraceEnabled()) {
                log.tracef("Reaped %s in %s", removedRecords.subList(originalSize, removedRecords.size()), formatDurationNanos(elapsed));
            } else {
                log.debugf("Reaped %d invalid AuthTokenRecord(s) in %s", removedRecords.size() - originalSize, formatDurationNanos(elapsed));
            }
        }
    }

    /**
     * Removes up to userPruneCount records from the front of one user's ordered set, least
     * recently touched first; an early null from pollFirst means the set ran out.
     */
    private void prune(
        List<AuthTokenRecordT> removedRecords,
        UserKey userKey,
        NavigableSet<AuthTokenRecordT> userAuthTokenRecordSet,
        int userPruneCount
    ) {
        for (int i = 0; i < userPruneCount; i++) {
            // Get least recently touched AuthTokenRecord
            AuthTokenRecordT userAuthTokenRecord = userAuthTokenRecordSet.pollFirst();
            if (userAuthTokenRecord != null) {
                AuthTokenRecord.Id authTokenRecordId = userAuthTokenRecord.getId();

                LoggerEx log = context.getLog();

                // Removes only if the ID still maps to this exact record, so a record replaced
                // since the snapshot set was built is left alone and just logged.
                if (authTokenRecordsMap.remove(authTokenRecordId, userAuthTokenRecord)) {
                    log.debugf("Pruned AuthTokenRecord '%s' for UserKey '%s'", userAuthTokenRecord, userKey);
                    removedRecords.add(userAuthTokenRecord);
                } else {
                    log.debugf("Unable to prune AuthTokenRecord '%s' for UserKey '%s'", userAuthTokenRecord, userKey);
                }
            }
        }
    }

    /**
     * Applies one retention limit to one user's bucket. For example, a limit of 3 and 5 records
     * removes the 2 least recently touched; 3 or fewer records removes nothing.
     */
    private void prune(
        List<AuthTokenRecordT> removedRecords,
        TreeMultimap<UserKey, AuthTokenRecordT> userAuthTokenRecords,
        UserKey userKey,
        int retentionLimit
    ) {
        long t0 = timerClock.ticker.getAsLong();

        NavigableSet<AuthTokenRecordT> userAuthTokenRecordSet = userAuthTokenRecords.get(userKey);
        int userAuthTokenRecordCount = userAuthTokenRecordSet.size();

        LoggerEx log = context.getLog();

        log.tracef("%d AuthTokenRecord(s) exist for UserKey '%s'", userAuthTokenRecordCount, userKey);

        int originalRemovedRecordsSize = removedRecords.size();

        // The excess over the limit is the number to remove, never the whole set.
        if (userAuthTokenRecordCount > retentionLimit) {
            int userPruneCount = userAuthTokenRecordCount - retentionLimit;
            log.debugf("Pruning %d AuthTokenRecord(s) for UserKey '%s'", userPruneCount, userKey);
            prune(removedRecords, userKey, userAuthTokenRecordSet, userPruneCount);
        } else {
            log.debugf("Skipping prune for UserKey '%s': record count is %d which is <= retention limit %d", userKey, userAuthTokenRecordCount, retentionLimit);
        }

        if (log.isDebugEnabled()) {
            if (log.isTraceEnabled()) {
                log.tracef("Pruned %s for UserKey '%s' in %s", removedRecords.subList(originalRemovedRecordsSize, removedRecords.size()), userKey, formatDurationSinceNano(t0));
            } else {
                log.debugf("Pruned %d AuthTokenRecord(s) for UserKey '%s' in %s", removedRecords.size() - originalRemovedRecordsSize, userKey, formatDurationSinceNano(t0));
            }
        }
    }

    /**
     * Precondition: the manager's monitor is held. It groups every current record by user key and
     * trims each bucket to its retention limit, appending removals to the caller's list and timing
     * the phase with the pruner timer.
     */
    void prune(List<AuthTokenRecordT> removedRecords) {
        assert Thread.holdsLock(this);

        LoggerEx log = context.getLog();

        log.trace("Pruning AuthTokenRecord(s)...");

        long t0 = timerClock.ticker.getAsLong();

        final int userAuthTokenRetentionLimit = config.getUserAuthTokenRecordRetentionLimit();
        log.tracef("ignition.userAuthTokenRecordRetentionLimit=%d", userAuthTokenRetentionLimit);
        final int anonymousAuthTokenRetentionLimit = config.getAnonymousAuthTokenRecordRetentionLimit();
        log.tracef("ignition.anonymousAuthTokenRetentionLimit=%d", anonymousAuthTokenRetentionLimit);

        // When both limits are below one, grouping is skipped entirely.
        if (userAuthTokenRetentionLimit < 1 && anonymousAuthTokenRetentionLimit < 1) {
            log.debugf("Pruning disabled: retention limits are less than one");
            return;
        }

        final int originalSize = removedRecords.size();

        // Order by touched, then created, then hash code
        Comparator<AuthTokenRecordT> recordComparator = Comparator.<AuthTokenRecordT, Instant>comparing(AuthTokenRecord::getTouched)
            .thenComparing(AuthTokenRecord::getCreated)
            .thenComparing(AuthTokenRecord::hashCode);

        // Keys sort unidentified first, then by provider and user ignoring case; values within a
        // key sort by touched, created, then hash code, so pollFirst yields the oldest activity.
        TreeMultimap<UserKey, AuthTokenRecordT> userAuthTokenRecords = TreeMultimap.create(
            Comparator.naturalOrder(),
            recordComparator
        );
        // Built fresh on every pass from the current map contents after reaping, so only valid
        // records count toward a limit.
        authTokenRecordsMap.values().forEach(authTokenRecord -> userAuthTokenRecords.put(getUserKey(authTokenRecord), authTokenRecord));

        // The key set contains one shared unidentified key at most, since all unidentified keys
        // compare equal.
        for (UserKey userKey : userAuthTokenRecords.keySet()) {
            // Choose appropriate retention limit
            int retentionLimit = userKey.isIdentified() ? userAuthTokenRetentionLimit : anonymousAuthTokenRetentionLimit;

            // A limit below one disables pruning for this key's category only; the other category
            // is still pruned.
            if (retentionLimit < 1) {
                log.tracef("Pruning disabled for UserKey '%s'", userKey); // Don't bother logging limit since its less than 1
                continue;
            }

            prune(removedRecords, userAuthTokenRecords, userKey, retentionLimit);
        }

        long elapsed = timerClock.ticker.getAsLong() - t0;

        cleaner.prunerTimer.update(elapsed, TimeUnit.NANOSECONDS);

        if (log.isTraceEnabled()) {
            log.debugf("Pruned the following %d AuthTokenRecord(s) in %s: %s", removedRecords.size() - originalSize, formatDurationNanos(elapsed), removedRecords.subList(originalSize, removedRecords.size()));
        } else if (log.isDebugEnabled()) {
            log.debugf("Pruned %d AuthTokenRecord(s) in %s", removedRecords.size() - originalSize, formatDurationNanos(elapsed));
        }
    }

    /**
     * Precondition: the manager's monitor is held. Reaping runs before pruning so invalid records
     * are removed outright and do not count against retention limits; the combined list feeds the
     * cleaner's removal events.
     */
    List<AuthTokenRecordT> clean() {
        assert Thread.holdsLock(this);

        List<AuthTokenRecordT> removedRecords = new LinkedList<>();
        reap(removedRecords);
        prune(removedRecords);
        return removedRecords;
    }

    /**
     * Prepares the store; call it before startup, which reads from the store.
     */
    public void setup() throws IOException {
        authTokenRecordStore.setup();
    }

    /**
     * Gauge supplier for the listener count, read while holding the distribution accumulator's
     * monitor.
     */
    private int sizeOfChangeEventListenersCollection() {
        synchronized (changeEventDistributionOperationAccumulator) {
            return changeEventListenersCollection.size();
        }
    }

    /**
     * Registers the two manager gauges, starts the distribution, persistence and touch
     * accumulators and the cleaner, then loads stored records. Because this holds the manager's
     * monitor throughout, no cleaner pass, touch batch or persistence snapshot can observe the map
     * until loading finishes.
     */
    @Override
    protected synchronized void onStartup() {
        LoggerEx log = context.getLog();

        log.info("Starting up...");

        long t0 = timerClock.ticker.getAsLong();

        MetricRegistry registry = context.getMetricRegistry();

        MetricBuilder.newBuilder()
            .registry(registry)
            .name(authTokenRecordCountGaugeName)
            .units(BundleUtil.i18n("AuthTokenRecords.AuthTokenRecordCountGaugeUnits")).getOrAddGauge(authTokenRecordsMap::size);

        MetricBuilder.newBuilder()
            .registry(registry)
            .name(changeEventListenerCountGaugeName)
            .units(BundleUtil.i18n("AuthTokenRecords.ChangeEventListenerCountGaugeUnits")).getOrAddGauge(this::sizeOfChangeEventListenersCollection);

        // Distribution and persistence start first so the workers that produce events later find
        // their consumers ready.
        changeEventDistributionOperationAccumulator.startup();
        changeEventPersistenceOperationAccumulator.startup();
        touchEventAccumulator.startup();
        cleaner.startup();

        // Loaded records go straight into the map without firing events, so they are neither
        // rewritten to the store nor announced to listeners; failed reads are skipped here and
        // left for the file synchronizer to handle.
        authTokenRecordStore.read().stream()
            .filter(AuthTokenRecordStore.ReadResult::isSuccess)
            .map(AuthTokenRecordStore.ReadResult::getAsSuccess)
            .map(AuthTokenRecordStore.ReadResult.Success::getAuthTokenRecord)
            .forEach(authTokenRecord -> authTokenRecordsMap.put(authTokenRecord.getId(), authTokenRecord));

        log.infof("Startup completed in %s", formatDurationSinceNano(t0));
    }

    /**
     * Stops workers in the reverse order of startup, then unregisters the manager gauges; queued
     * items are not drained.
     */
    @Override
    protected synchronized void onShutdown() {
        LoggerEx log = context.getLog();

        log.info("Shutting down...");

        long t0 = timerClock.ticker.getAsLong();

        // The cleaner stops first so it can no longer produce removal events for the accumulators
        // that are about to stop.
        cleaner.shutdown();
        touchEventAccumulator.shutdown();
        changeEventPersistenceOperationAccumulator.shutdown();
        changeEventDistributionOperationAccumulator.shutdown();

        MetricRegistry registry = context.getMetricRegistry();

        registry.remove(authTokenRecordCountGaugeName);
        registry.remove(changeEventListenerCountGaugeName);

        log.infof("Shutdown completed in %s", formatDurationSinceNano(t0));
    }

    /**
     * Self-typed builder: setters return the concrete builder type so calls chain without casts,
     * and build forwards the collected values to the implementation's constructor.
     */
    public static abstract class Builder<
        AuthTokenRecordT extends AuthTokenRecord,
        AuthTokenRecordBuilderT extends AuthTokenRecord.Builder<AuthTokenRecordT, AuthTokenRecordBuilderT>,
        ChangeEventContextT extends AuthTokenRecord.ChangeEvent.Context<AuthTokenRecordT>,
        AuthTokenManagerT extends AuthTokenManager<AuthTokenRecordT, AuthTokenRecordBuilderT, ChangeEventContextT>,
        AuthTokenManagerBuilderT extends AuthTokenManager.Builder<AuthTokenRecordT, AuthTokenRecordBuilderT, ChangeEventContextT, AuthTokenManagerT, AuthTokenManagerBuilderT>
    > {

        private Context context;
        private Config config;
        private AuthTokenRecordStore<AuthTokenRecordT> authTokenRecordStore;

        protected Builder() {
        }

        protected abstract AuthTokenManagerBuilderT doGetThis();

        /**
         * Asserts that doGetThis returns this very builder, so a subclass returning another
         * instance fails fast when assertions are on.
         */
        private AuthTokenManagerBuilderT getThis() {
            AuthTokenManagerBuilderT that = doGetThis();
            assert this == that;
            return that;
        }

        public AuthTokenManagerBuilderT setContext(Context context) {
            this.context = context;
            return getThis();
        }

        public AuthTokenManagerBuilderT setConfig(Config config) {
            this.config = config;
            return getThis();
        }

        public AuthTokenManagerBuilderT setAuthTokenRecordStore(AuthTokenRecordStore<AuthTokenRecordT> authTokenRecordStore) {
            this.authTokenRecordStore = authTokenRecordStore;
            return getThis();
        }

        /**
         * Implementations construct the concrete manager; any value still null is rejected by the
         * manager's constructor.
         */
        protected abstract AuthTokenManagerT build(Context context, Config config, AuthTokenRecordStore<AuthTokenRecordT> authTokenRecordStore);

        /**
         * Builds using whatever values were set; unset ones are passed as null.
         */
        public AuthTokenManagerT build() {
            return build(context, config, authTokenRecordStore);
        }
    }
}
