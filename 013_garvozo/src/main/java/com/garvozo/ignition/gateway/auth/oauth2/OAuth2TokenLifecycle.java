/*
 * Keeps an OAuth 2 access token current by moving one token request at a time through a chain of
 * immutable state objects held in a single atomic reference. Each step builds the next state from
 * the current one and installs it with a compare-and-exchange. A step that finds the state already
 * moved on aborts, while refresh and shutdown retry from whatever state is current. The normal
 * path runs New, Starting, Started, Scheduling, Scheduled, Queueing, Queued, Requesting,
 * Requested, Processing, Processed, then back to Scheduling, and ends in Stopping and Stopped.
 * Work hops between a scheduler and a worker executor, and each handed-off task waits on a future
 * that is completed only after its state has been built and installed. The two concrete lifecycles
 * differ in the token request they build: refresh-token requests after an authorization code
 * grant, or client-credentials requests.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.base.Suppliers;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import static java.util.Objects.requireNonNull;

/**
 * An OAuth2 token lifecycle.
 * <p>
 * Do not extend this class: use the concrete implementations.
 *
 * @see Interactive
 * @see NonInteractive
 * @see Exchanges
 * @see RemainingValidity
 * @see InternalState
 */
public abstract class OAuth2TokenLifecycle {

    /**
     * The client is asked for on each request instead of being kept, so request() turns a supplier
     * failure into an Error exchange rather than failing construction.
     */
    private final FragileSupplier<OAuth2Client, Exception> clientSupplier;
    /**
     * Null when no exchanges store was given. Every use goes through getExchangesAccumulator,
     * which wraps it in an Optional, so loading and saving are skipped together.
     */
    private final OAuth2ExchangesAccumulator exchangesAccumulator;
    private final LoggerEx log;
    /**
     * All request, response and expiration timestamps in the states are readings of this ticker in
     * nanoseconds, and they are only ever compared with other readings of the same ticker.
     */
    private final LongSupplier ticker;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutorService;
    private final OAuth2Scope scope;
    /**
     * Null means a response without expires_in is treated as a token with no known expiry. No
     * refresh can be planned from such a token.
     */
    private final Long defaultAccessTokenExpirationSeconds;
    /**
     * Null means no safety margin, so the next refresh waits the full remaining validity of the
     * token.
     */
    private final Long refreshBeforeExpirationSeconds;
    /**
     * The single current state. It changes only through transition, which compares by identity, so
     * two threads holding the same expected state cannot both succeed.
     */
    private final AtomicReference<InternalState> state;

    /**
     * @param clientSupplier supplies the OAuth 2 client
     * @param exchangesStore the OAuth 2 exchanges store: optional
     * @param log used for logging
     * @param ticker used for reading the current timestamp in
     * nanoseconds
     * @param executorService used for asynchronously processing
     * {@link OAuth2AccessTokenRequest} calls
     * @param scheduledExecutorService used for scheduling
     * {@link OAuth2AccessTokenRequest} calls
     * @param scope the OAuth 2 scope
     * @param defaultAccessTokenExpirationSeconds the access token
     * expiration in seconds used when a response has no explicit
     * value: optional
     * @param refreshBeforeExpirationSeconds the number of seconds
     * to remove from the access token expiration before scheduling
     * the next refresh: optional
     */
    private OAuth2TokenLifecycle(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                                 Exchanges.Store exchangesStore,
                                 LoggerEx log,
                                 LongSupplier ticker,
                                 ExecutorService executorService,
                                 ScheduledExecutorService scheduledExecutorService,
                                 OAuth2Scope scope,
                                 Long defaultAccessTokenExpirationSeconds,
                                 Long refreshBeforeExpirationSeconds) {

        this.clientSupplier = requireNonNull(clientSupplier, "clientSupplier cannot be null");
        // Stays null without a store, which disables both the load in Starting.toStarted and the
        // submit in Context.save.
        this.exchangesAccumulator = createExchangesAccumulator(
                log,
                executorService,
                exchangesStore
        ).orElse(null);
        this.log = requireNonNull(log, "log cannot be null");

        this.ticker = requireNonNull(ticker, "ticker cannot be null");

        this.executorService = requireNonNull(executorService, "executorService cannot be null");
        this.scheduledExecutorService = requireNonNull(scheduledExecutorService, "scheduledExecutorService cannot be null");

        // Scope and both expiration settings may be null. Their getters expose them as Optionals,
        // and each null has its own meaning downstream.
        this.scope = scope;
        this.defaultAccessTokenExpirationSeconds = defaultAccessTokenExpirationSeconds;
        this.refreshBeforeExpirationSeconds = refreshBeforeExpirationSeconds;

        // Every lifecycle begins in New with an empty Exchanges and sequence 0. Only startup leads
        // out of this state.
        this.state = new AtomicReference<>(new InternalState.New(new InternalState.Context(this)));
    }

    /**
     * Returns empty for a null store. Otherwise the accumulator gets its own sub-logger and the
     * worker executor also used for token requests.
     */
    private static Optional<OAuth2ExchangesAccumulator> createExchangesAccumulator(LoggerEx log,
                                                                                   ExecutorService executorService,
                                                                                   Exchanges.Store exchangesStore) {
        if (exchangesStore == null) {
            return Optional.empty();
        }

        LoggerEx subLogger = log.createSubLogger("ExchangesAccumulator");
        OAuth2ExchangesAccumulator exchangesAccumulator = new OAuth2ExchangesAccumulator(
                subLogger,
                executorService,
                exchangesStore
        );
        return Optional.of(exchangesAccumulator);
    }

    @Override
    public String toString() {
        // Drops the package prefix from the binary class name. An Interactive instance therefore
        // prints like OAuth2TokenLifecycle$Interactive@1b6d3586, with its hash code in hex.
        return StringUtils.removeStart(
                getClass().getName(),
                getClass().getPackageName() + "."
        ) + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Rethrows any exception from the supplier as a RuntimeException carrying it as cause.
     * newAuthorizationGrant reaches the client this way, while request() calls the supplier
     * directly and records a failure as an Error exchange.
     */
    OAuth2Client getClient() {
        try {
            return clientSupplier.get();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Unable to get client",
                    e
            );
        }
    }

    /**
     * Empty whenever the lifecycle was built without an exchanges store.
     */
    Optional<OAuth2ExchangesAccumulator> getExchangesAccumulator() {
        return Optional.ofNullable(exchangesAccumulator);
    }

    public LoggerEx getLog() {
        return log;
    }

    LongSupplier getTicker() {
        return ticker;
    }

    Optional<OAuth2Scope> getScope() {
        return Optional.ofNullable(scope);
    }

    Optional<Long> getDefaultAccessTokenExpirationSeconds() {
        return Optional.ofNullable(defaultAccessTokenExpirationSeconds);
    }

    Optional<Long> getRefreshBeforeExpirationSeconds() {
        return Optional.ofNullable(refreshBeforeExpirationSeconds);
    }

    /**
     * Lets callers choose between getAsInteractive and getAsNonInteractive without triggering the
     * UnsupportedOperationException thrown by the wrong one.
     */
    public abstract boolean isInteractive();

    /**
     * @throws UnsupportedOperationException if not interactive
     * @apiNote you probably should not use this method
     * @see #isInteractive()
     */
    public abstract Interactive getAsInteractive();

    /**
     * @throws UnsupportedOperationException if not non-interactive
     * @apiNote you probably should not use this method
     * @see #isInteractive()
     */
    public abstract NonInteractive getAsNonInteractive();

    /**
     * Self-typed builder. BuilderT is the concrete subclass, so shared setters return it and
     * callers can chain into subclass-only setters. Fields left null are resolved in build(),
     * which then hands everything to the subclass hook.
     */
    public abstract static class Builder<
            LifecycleT extends OAuth2TokenLifecycle,
            BuilderT extends Builder<LifecycleT, BuilderT>
            > {

        /**
         * 300 seconds. By default a refresh is aimed this long before the token expires.
         */
        private static final long DEFAULT_REFRESH_BEFORE_EXPIRATION_SECONDS = TimeUnit.MINUTES.toSeconds(5);

        /**
         * Memoized, so the cached pool is created by the first build that lacks an executor and is
         * then shared by every such lifecycle.
         */
        private static final Supplier<ExecutorService> SHARED_WORKER_THREAD_POOL = Suppliers.memoize(
                () -> Executors.newCachedThreadPool(newThreadFactory("shared-worker"))
        );

        /**
         * A single shared scheduler thread for every lifecycle built without its own. Its timer
         * tasks only perform state transitions and submit the actual request to the worker
         * executor.
         */
        private static final Supplier<ScheduledExecutorService> SHARED_SCHEDULER_THREAD_POOL = Suppliers.memoize(
                () -> Executors.newSingleThreadScheduledExecutor(newThreadFactory("shared-scheduler"))
        );

        /**
         * Both shared pools take their thread factory from here and differ only in the name
         * passed.
         */
        private static ThreadFactory newThreadFactory(String name) {
            return TPC.newThreadFactory(name, "oauth2-token-lifecycle");
        }

        private FragileSupplier<OAuth2Client, Exception> clientSupplier;
        private Exchanges.Store exchangesStore;
        private LoggerEx log;
        private LongSupplier ticker;
        private ExecutorService executorService;
        private ScheduledExecutorService scheduledExecutorService;
        private OAuth2Scope scope;
        private Long defaultAccessTokenExpirationSeconds;
        /**
         * Starts at the 5 minute default. Setting it to null removes the margin; it does not
         * restore the default.
         */
        private Long refreshBeforeExpirationSeconds = DEFAULT_REFRESH_BEFORE_EXPIRATION_SECONDS;

        private Builder() {
        }

        /**
         * Each concrete builder returns itself here, which gives the shared setters their self
         * type without an unchecked cast.
         */
        abstract BuilderT doGetThis();

        private BuilderT getThis() {
            BuilderT that = doGetThis();
            // Checked only when assertions are enabled. It catches a subclass whose doGetThis
            // returns some other builder.
            assert this == that;
            return that;
        }

        /**
         * @param clientSupplier supplies the client
         * @apiNote Required
         */
        public BuilderT setClientSupplier(FragileSupplier<OAuth2Client, Exception> clientSupplier) {
            // Not validated here. A missing supplier fails with a NullPointerException when
            // build() reaches the lifecycle constructor.
            this.clientSupplier = clientSupplier;
            return getThis();
        }

        /**
         * @apiNote Optional: use {@code null} to disable persistence
         */
        public BuilderT setExchangesStore(Exchanges.Store exchangesStore) {
            this.exchangesStore = exchangesStore;
            return getThis();
        }

        /**
         * @apiNote Optional; default depends on {@link #createDefaultLog()}
         * @see #build()
         */
        public BuilderT setLog(LoggerEx log) {
            this.log = log;
            return getThis();
        }

        /**
         * @apiNote Optional; default is {@link System#nanoTime()}
         */
        public BuilderT setTicker(LongSupplier ticker) {
            this.ticker = ticker;
            return getThis();
        }

        /**
         * @param executorService Used for asynchronously processing
         * {@link OAuth2AccessTokenRequest} calls and asynchronously
         * persisting the accumulated {@link Exchanges}.
         *
         * @apiNote Optional; default uses a shared thread pool
         */
        public BuilderT setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
            return getThis();
        }

        /**
         * @param scheduledExecutorService Used for scheduling
         * {@link OAuth2AccessTokenRequest} calls
         *
         * @apiNote Optional; default uses a shared thread pool
         */
        public BuilderT setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
            this.scheduledExecutorService = scheduledExecutorService;
            return getThis();
        }

        /**
         * @apiNote Optional; default is {@code null}
         */
        public BuilderT setScope(OAuth2Scope scope) {
            this.scope = scope;
            return getThis();
        }

        /**
         * The access token expiration used when a successful access token response has no explicit
         * {@code expires_in} value. Without it, no next refresh can be scheduled for such a response.
         *
         * @param defaultAccessTokenExpirationSeconds the default access token expiration in seconds
         * @apiNote Optional; default is {@code null}
         */
        public BuilderT setDefaultAccessTokenExpirationSeconds(Long defaultAccessTokenExpirationSeconds) {
            this.defaultAccessTokenExpirationSeconds = defaultAccessTokenExpirationSeconds;
            return getThis();
        }

        /**
         * @apiNote Optional; default is {@value #DEFAULT_REFRESH_BEFORE_EXPIRATION_SECONDS} or 5 minutes
         */
        public BuilderT setRefreshBeforeExpirationSeconds(Long refreshBeforeExpirationSeconds) {
            this.refreshBeforeExpirationSeconds = refreshBeforeExpirationSeconds;
            return getThis();
        }

        /**
         * Receives the resolved values: log, ticker and both executors are never null here, while
         * the other arguments pass through exactly as set.
         */
        abstract LifecycleT build(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                                  Exchanges.Store exchangesStore,
                                  LoggerEx log,
                                  LongSupplier ticker,
                                  ExecutorService executorService,
                                  ScheduledExecutorService scheduledExecutorService,
                                  OAuth2Scope scope,
                                  Long defaultAccessTokenExpirationSeconds,
                                  Long refreshBeforeExpirationSeconds);

        /**
         * Called only when no log was set, so each concrete lifecycle logs under its own name by
         * default.
         */
        abstract LoggerEx createDefaultLog();

        public LifecycleT build() {
            // orElseGet creates the default log only when none was set. The ticker falls back to
            // System.nanoTime, and each executor falls back to its shared pool.
            LoggerEx effectiveLog = Optional
                    .ofNullable(log)
                    .orElseGet(this::createDefaultLog);
            LongSupplier effectiveTicker = Optional.ofNullable(ticker).orElse(System::nanoTime);
            // Passing the memoized supplier to orElseGet means a shared pool is started only when
            // some builder actually lacks an executor.
            ExecutorService effectiveExecutorService = Optional.ofNullable(executorService).orElseGet(SHARED_WORKER_THREAD_POOL);
            ScheduledExecutorService effectiveScheduledExecutorService = Optional.ofNullable(scheduledExecutorService).orElseGet(SHARED_SCHEDULER_THREAD_POOL);

            return build(
                    clientSupplier,
                    exchangesStore,
                    effectiveLog,
                    effectiveTicker,
                    effectiveExecutorService,
                    effectiveScheduledExecutorService,
                    scope,
                    defaultAccessTokenExpirationSeconds,
                    refreshBeforeExpirationSeconds
            );
        }

    }

    /**
     * The last exchange, the last successful exchange and the last exchange that returned a refresh token.
     *
     * @apiNote immutable value object
     */
    public static class Exchanges {

        /**
         * Most recent exchange of any kind, success or error. The cool down is measured from its
         * request timestamp.
         */
        private final OAuth2AccessTokenExchange lastExchange;
        /**
         * Most recent successful exchange. Its response timestamp and expiry decide both the next
         * refresh delay and whether its token is still handed out directly.
         */
        private final OAuth2AccessTokenExchange.Success lastSuccessfulExchange;
        /**
         * Most recent successful exchange whose response carried a refresh token. Later successes
         * without a refresh token keep it instead of clearing it.
         */
        private final OAuth2AccessTokenExchange.Success lastRefreshToken;

        public Exchanges() {
            // Each shorter constructor sets the trailing fields to null, in the same nested order
            // in which the adapter reads properties back.
            this(null);
        }

        public Exchanges(OAuth2AccessTokenExchange lastExchange) {
            this(
                    lastExchange,
                    null
            );
        }

        public Exchanges(OAuth2AccessTokenExchange lastExchange,
                         OAuth2AccessTokenExchange.Success lastSuccessfulExchange) {

            this(
                    lastExchange,
                    lastSuccessfulExchange,
                    null
            );
        }

        public Exchanges(OAuth2AccessTokenExchange lastExchange,
                         OAuth2AccessTokenExchange.Success lastSuccessfulExchange,
                         OAuth2AccessTokenExchange.Success lastRefreshToken) {

            this.lastExchange = lastExchange;
            this.lastSuccessfulExchange = lastSuccessfulExchange;
            this.lastRefreshToken = lastRefreshToken;
        }

        /**
         * Optional getters let callers tell an absent exchange apart without null checks. equals
         * and hashCode are also built on them.
         */
        public Optional<OAuth2AccessTokenExchange> getLastExchange() {
            return Optional.ofNullable(lastExchange);
        }

        public Optional<OAuth2AccessTokenExchange.Success> getLastSuccessfulExchange() {
            return Optional.ofNullable(lastSuccessfulExchange);
        }

        public Optional<OAuth2AccessTokenExchange.Success> getLastRefreshToken() {
            return Optional.ofNullable(lastRefreshToken);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Exchanges that = (Exchanges) o;
            // Comparing the three Optionals equals comparing the fields null-safely. Whether two
            // exchanges match rests on the exchange types' own equals.
            return Objects.equals(getLastExchange(), that.getLastExchange())
                    && Objects.equals(getLastSuccessfulExchange(), that.getLastSuccessfulExchange())
                    && Objects.equals(getLastRefreshToken(), that.getLastRefreshToken());
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    getLastExchange(),
                    getLastSuccessfulExchange(),
                    getLastRefreshToken()
            );
        }

        /**
         * Maps Exchanges to a JSON object with up to three properties and back. Each exchange is
         * delegated to the context under its declared type.
         */
        public static class GsonAdapter
                implements JsonDeserializer<Exchanges>,
                JsonSerializer<Exchanges> {

            /**
             * Property names of the persisted form. Changing them stops previously saved exchanges
             * from being read back.
             */
            private static final String LAST_EXCHANGE_PROP = "lastExchange";
            private static final String LAST_SUCCESSFUL_EXCHANGE_PROP = "lastSuccessfulExchange";
            private static final String LAST_REFRESH_TOKEN_PROP = "lastRefreshToken";

            @Override
            public Exchanges deserialize(JsonElement jsonElement,
                                         Type type,
                                         JsonDeserializationContext jsonDeserializationContext) {

                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // Reading is nested: lastSuccessfulExchange is read only when lastExchange exists,
                // and lastRefreshToken only when both exist. An object holding only
                // lastRefreshToken therefore loads as an empty Exchanges.
                if (!jsonObject.has(LAST_EXCHANGE_PROP)) {
                    return new Exchanges();
                }

                JsonElement lastExchangeJsonElement = jsonObject.get(LAST_EXCHANGE_PROP);
                OAuth2AccessTokenExchange lastExchange =
                        jsonDeserializationContext.deserialize(
                                lastExchangeJsonElement,
                                OAuth2AccessTokenExchange.class
                        );

                // A stored object with only the last exchange, for example one failed request,
                // yields just that exchange.
                if (!jsonObject.has(LAST_SUCCESSFUL_EXCHANGE_PROP)) {
                    return new Exchanges(lastExchange);
                }

                JsonElement lastSuccessfulExchangeJsonElement = jsonObject.get(LAST_SUCCESSFUL_EXCHANGE_PROP);
                OAuth2AccessTokenExchange.Success lastSuccessfulExchange =
                        jsonDeserializationContext.deserialize(
                                lastSuccessfulExchangeJsonElement,
                                OAuth2AccessTokenExchange.Success.class
                        );

                // Without a stored refresh token exchange, the interactive lifecycle will report
                // itself unschedulable after loading this.
                if (!jsonObject.has(LAST_REFRESH_TOKEN_PROP)) {
                    return new Exchanges(
                            lastExchange,
                            lastSuccessfulExchange
                    );
                }

                JsonElement lastRefreshTokenJsonElement = jsonObject.get(LAST_REFRESH_TOKEN_PROP);
                OAuth2AccessTokenExchange.Success lastRefreshToken =
                        jsonDeserializationContext.deserialize(
                                lastRefreshTokenJsonElement,
                                OAuth2AccessTokenExchange.Success.class
                        );

                return new Exchanges(
                        lastExchange,
                        lastSuccessfulExchange,
                        lastRefreshToken
                );
            }

            @Override
            public JsonElement serialize(Exchanges exchanges,
                                         Type type,
                                         JsonSerializationContext jsonSerializationContext) {

                JsonObject jsonObject = new JsonObject();

                // Absent values are omitted rather than written as null. The lifecycle only sets a
                // later field together with the earlier ones, so its own exchanges read back the
                // same.
                exchanges.getLastExchange()
                        .map(lastExchange ->
                                jsonSerializationContext.serialize(
                                        lastExchange,
                                        OAuth2AccessTokenExchange.class
                                )
                        )
                        .ifPresent(lastExchangeJsonElement ->
                                jsonObject.add(
                                        LAST_EXCHANGE_PROP,
                                        lastExchangeJsonElement
                                )
                        );

                exchanges.getLastSuccessfulExchange()
                        .map(lastSuccessfulExchange ->
                                jsonSerializationContext.serialize(
                                        lastSuccessfulExchange,
                                        OAuth2AccessTokenExchange.Success.class
                                )
                        )
                        .ifPresent(lastSuccessfulExchangeJsonElement ->
                                jsonObject.add(
                                        LAST_SUCCESSFUL_EXCHANGE_PROP,
                                        lastSuccessfulExchangeJsonElement
                                )
                        );

                exchanges.getLastRefreshToken()
                        .map(lastRefreshToken ->
                                jsonSerializationContext.serialize(
                                        lastRefreshToken,
                                        OAuth2AccessTokenExchange.Success.class
                                )
                        )
                        .ifPresent(lastRefreshTokenJsonElement ->
                                jsonObject.add(
                                        LAST_REFRESH_TOKEN_PROP,
                                        lastRefreshTokenJsonElement
                                )
                        );

                // A fresh Exchanges serializes to an empty object, which deserialize turns back
                // into an empty Exchanges.
                return jsonObject;
            }

        }

        /**
         * Loaded once, in Starting.toStarted. After each processed response, the exchanges are
         * submitted to the accumulator that holds this store.
         */
        public interface Store {

            /**
             * Empty means nothing was persisted. The lifecycle then continues from the empty
             * Exchanges it started with.
             */
            Optional<Exchanges> load();

            /**
             * Saved exchanges may contain sensitive data, like access tokens or
             * refresh tokens: please keep this into account when implementing
             * storage.
             *
             * @param exchanges the exchanges to persist
             */
            void save(Exchanges exchanges);

        }

    }

    public interface State {

        /**
         * True from Started until shutdown installs Stopping. New, Starting, Stopping and Stopped
         * all report false.
         */
        boolean isRunning();

        /**
         * @apiNote only applies when {@code isRunning() == true} - a future is
         * returned even when the state is not in expectation of an access
         * token, because the state might change while the future is blocking
         */
        CompletionStage<String> getAccessTokenAsync();

        /**
         * Always non-null: a state with no history returns an Exchanges whose getters are all
         * empty.
         */
        Exchanges getExchanges();

        /**
         * <p>
         * Get the ticker timestamp, in nanoseconds, of the access token expiration.
         * <p>
         * If there is:
         * <p><ul>
         *     <li>an explicit access token expiration in the latest
         *     successful access token response<p>
         *     or
         *     <li>a default access token expiration
         *     </ul><p>
         * then this method will return an {@link Optional} containing the expiration.
         * <p>
         * In any other case, the returned {@link Optional} will be empty.
         */
        Optional<Long> getExpirationTimestamp();

        /**
         * Seconds until the next request is due. It is empty when no request is planned, and 0
         * while a request is queued, sent or being processed.
         */
        Optional<Long> getNextRefreshInSeconds();

    }

    public State getState() {
        // Returns a snapshot. States are replaced and never mutated, so the returned object keeps
        // describing the moment it was read.
        return state.get();
    }

    /**
     * Remaining validity of a token, computed from ticker timestamps in nanoseconds.
     */
    private static class RemainingValidity {

        private final long nowNanos;
        private final long timestampNanos;
        private final long expiresInSeconds;
        private final long expirationTimestamp;
        private final long elapsedNanos;
        private final long elapsedSeconds;
        private final long remainingValidity;

        /**
         * Elapsed time is truncated to whole seconds before subtracting. Example: a response at
         * ticker 1_000_000_000_000, read again 90.7 seconds later with expires_in 3600, gives
         * elapsedSeconds 90 and remainingValidity 3510. The expiration timestamp is
         * 1_000_000_000_000 + 3_600_000_000_000 nanos.
         */
        private RemainingValidity(long nowNanos,
                                  long timestampNanos,
                                  long expiresInSeconds) {

            this.nowNanos = nowNanos;
            this.timestampNanos = timestampNanos;
            this.expiresInSeconds = expiresInSeconds;
            // Ticker time, not wall-clock time. This is the value getExpirationTimestamp reports.
            this.expirationTimestamp = timestampNanos + TimeUnit.SECONDS.toNanos(expiresInSeconds);
            this.elapsedNanos = nowNanos - timestampNanos;
            this.elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
            // Can be negative once the token is past its expiry. getDelayedAccessTokenRequest
            // relies on the cool down to lift such a delay back to zero or more.
            this.remainingValidity = expiresInSeconds - elapsedSeconds;
        }

        private long getRemainingValiditySeconds() {
            return remainingValidity;
        }

        private long getExpirationTimestamp() {
            return expirationTimestamp;
        }

        private boolean isExpired() {
            // Zero counts as expired. A token with expires_in 0 is therefore never handed out
            // directly and never releases waiting callers.
            return remainingValidity <= 0;
        }

        @Override
        public String toString() {
            return "RemainingValidity{" +
                    "nowNanos=" + nowNanos +
                    ", timestampNanos=" + timestampNanos +
                    ", expiresInSeconds=" + expiresInSeconds +
                    ", expirationTimestamp=" + expirationTimestamp +
                    ", elapsedNanos=" + elapsedNanos +
                    ", elapsedSeconds=" + elapsedSeconds +
                    ", remainingValidity=" + remainingValidity +
                    '}';
        }

    }

    /**
     * Pairs a delay in whole seconds with the request to send after it. When built by
     * getDelayedAccessTokenRequest, the delay is never negative.
     */
    private record DelayedAccessTokenRequest(long delaySeconds, OAuth2AccessTokenRequest accessTokenRequest) {

        private DelayedAccessTokenRequest(long delaySeconds, OAuth2AccessTokenRequest accessTokenRequest) {
            this.delaySeconds = delaySeconds;
            // Rejects a null request, so every Schedulable, Scheduling and Scheduled state can
            // rely on having one.
            this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
        }

    }

    /**
     * Carries either a delayed request or the reason none can be planned. Callers branch on
     * isSuccessful instead of catching exceptions for the expected no-refresh cases.
     */
    private abstract static class GetDelayedAccessTokenRequestResult {

        private static class SuccessfulGetDelayedAccessTokenRequestResult extends GetDelayedAccessTokenRequestResult {

            private final DelayedAccessTokenRequest delayedAccessTokenRequest;

            private SuccessfulGetDelayedAccessTokenRequestResult(DelayedAccessTokenRequest delayedAccessTokenRequest) {
                this.delayedAccessTokenRequest = requireNonNull(delayedAccessTokenRequest, "delayedAccessTokenRequest cannot be null");
            }

            @Override
            boolean isSuccessful() {
                return true;
            }

            @Override
            SuccessfulGetDelayedAccessTokenRequestResult getAsSuccessful() {
                return this;
            }

            @Override
            UnSuccessfulGetDelayedAccessTokenRequestResult getAsUnSuccessful() {
                // Calling the wrong accessor fails loudly with the result's class name; callers
                // check isSuccessful first.
                throw new UnsupportedOperationException(getClass().getSimpleName());
            }

            private DelayedAccessTokenRequest getDelayedAccessTokenRequest() {
                return delayedAccessTokenRequest;
            }

        }

        private static class UnSuccessfulGetDelayedAccessTokenRequestResult extends GetDelayedAccessTokenRequestResult {

            private final String reason;

            private UnSuccessfulGetDelayedAccessTokenRequestResult(String reason) {
                this.reason = requireNonNull(reason, "reason cannot be null");
            }

            @Override
            boolean isSuccessful() {
                return false;
            }

            @Override
            SuccessfulGetDelayedAccessTokenRequestResult getAsSuccessful() {
                throw new UnsupportedOperationException(getClass().getSimpleName());
            }

            @Override
            UnSuccessfulGetDelayedAccessTokenRequestResult getAsUnSuccessful() {
                return this;
            }

            private String getReason() {
                return reason;
            }

        }

        abstract boolean isSuccessful();

        abstract SuccessfulGetDelayedAccessTokenRequestResult getAsSuccessful();

        abstract UnSuccessfulGetDelayedAccessTokenRequestResult getAsUnSuccessful();

        private static SuccessfulGetDelayedAccessTokenRequestResult newSuccessfulResult(DelayedAccessTokenRequest delayedAccessTokenRequest) {
            return new SuccessfulGetDelayedAccessTokenRequestResult(delayedAccessTokenRequest);
        }

        private static UnSuccessfulGetDelayedAccessTokenRequestResult newUnSuccessfulResult(String reason) {
            return new UnSuccessfulGetDelayedAccessTokenRequestResult(reason);
        }

    }

    /**
     * A cool down safeguard that keeps failing exchanges from triggering requests in a tight loop.
     *
     * @param lastExchange the last exchange
     * @return a random cool down of at least 10 and less than 60 seconds, minus the seconds elapsed since
     * the request of the last exchange, or 0 if that time has already passed
     */
    private long getRemainingCoolDownSeconds(OAuth2AccessTokenExchange lastExchange) {
        // Compares ticker readings from the same source as the exchange's request timestamp.
        // Example: a request sent 25.4 seconds ago and a draw of 40 leave 40 - 25 = 15 seconds; a
        // draw of 20 leaves 0 because 25 seconds have already passed.
        long nowNanos = getTicker().getAsLong();
        long lastRequestNanos = lastExchange.getRequestTimestamp();
        long elapsedNanosSinceLastExchange = nowNanos - lastRequestNanos;
        long elapsedSecondsSinceLastExchange = TimeUnit.NANOSECONDS.toSeconds(elapsedNanosSinceLastExchange);

        // The upper bound is exclusive, so draws fall between 10 and 59. Each call draws anew, so
        // repeated calls for the same exchange can return different values.
        long randomCoolDownDurationSeconds = ThreadLocalRandom.current().nextLong(
                10,
                60
        );

        long remainingCoolDownSeconds = randomCoolDownDurationSeconds - elapsedSecondsSinceLastExchange;
        return Math.max(
                0,
                remainingCoolDownSeconds
        );
    }

    /**
     * Zero when nothing has been exchanged yet, so a client-credentials lifecycle sends its very
     * first request right after startup.
     */
    private long getRemainingCoolDownSeconds(InternalState.Context stateContext) {
        Optional<OAuth2AccessTokenExchange> optLastExchange = stateContext.getExchanges().getLastExchange();

        if (optLastExchange.isPresent()) {
            OAuth2AccessTokenExchange lastExchange = optLastExchange.get();
            return getRemainingCoolDownSeconds(lastExchange);
        }

        return 0;
    }

    /**
     * Bases the delay on the validity of the last successful access token exchange if available, otherwise
     * applies a {@link #getRemainingCoolDownSeconds(InternalState.Context) cool down safeguard}.
     * <p>
     * Note that this method does not throw if the last successful access token exchange has no explicit
     * access token expiration in absence of a default access token expiration.
     *
     * @param stateContext the state context
     * @return a result instead of throwing
     */
    GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequest(InternalState.Context stateContext,
                                                                    Supplier<OAuth2AccessTokenRequest> accessTokenRequestSupplier) {

        Optional<OAuth2AccessTokenExchange.Success> optLastSuccessfulExchange = stateContext.getExchanges().getLastSuccessfulExchange();

        if (optLastSuccessfulExchange.isEmpty()) {
            // No successful exchange yet: only the cool down safeguard delays the next request
            long delaySeconds = getRemainingCoolDownSeconds(stateContext);
            // The supplier runs only once a delay is known and only on successful paths, so no
            // request object is built for an outcome that cannot be scheduled.
            OAuth2AccessTokenRequest accessTokenRequest = accessTokenRequestSupplier.get();

            DelayedAccessTokenRequest delayedAccessTokenRequest = new DelayedAccessTokenRequest(delaySeconds, accessTokenRequest);
            return GetDelayedAccessTokenRequestResult.newSuccessfulResult(delayedAccessTokenRequest);
        }

        OAuth2AccessTokenExchange.Success lastSuccessfulExchange = optLastSuccessfulExchange.get();
        long lastSuccessfulResponseTimestamp = lastSuccessfulExchange.getResponseTimestamp();
        Optional<Long> optExpiresInSeconds = lastSuccessfulExchange
                .getResponse()
                .getAsSuccess()
                .getExpiresIn();

        final long expiresInSeconds;

        // A missing expires_in falls back to the configured default. With neither, the token is
        // taken never to expire and no refresh is planned.
        if (optExpiresInSeconds.isEmpty()) {
            Optional<Long> optDefaultAccessTokenExpirationSeconds = getDefaultAccessTokenExpirationSeconds();
            if (optDefaultAccessTokenExpirationSeconds.isEmpty()) {
                return GetDelayedAccessTokenRequestResult.newUnSuccessfulResult(
                        "Access token does not expire"
                );
            }

            expiresInSeconds = optDefaultAccessTokenExpirationSeconds.get();
        } else {
            expiresInSeconds = optExpiresInSeconds.get();
        }

        // Read after expires_in is chosen. The response timestamp came from the same ticker, so
        // the difference is elapsed ticker time.
        long nowNanos = getTicker().getAsLong();
        RemainingValidity remainingValidity = new RemainingValidity(
                nowNanos,
                lastSuccessfulResponseTimestamp,
                expiresInSeconds
        );

        long remainingValiditySeconds = remainingValidity.getRemainingValiditySeconds();

        Optional<Long> optRefreshBeforeExpirationSeconds = getRefreshBeforeExpirationSeconds();

        long delaySeconds;

        // Example: expires_in 3600, a response 100 seconds ago and the 300 second default margin
        // give 3500 - 300 = 3200 seconds. A token with only 200 seconds left gives max(0, -100) =
        // 0, which means refresh right away.
        if (optRefreshBeforeExpirationSeconds.isPresent()) {
            long refreshBeforeExpirationSeconds = optRefreshBeforeExpirationSeconds.get();
            long effectiveRemainingValiditySeconds = remainingValiditySeconds - refreshBeforeExpirationSeconds;
            delaySeconds = Math.max(
                    0,
                    effectiveRemainingValiditySeconds
            );
        } else {
            // Without a margin, the delay is the raw remaining validity, which is negative for an
            // expired token. The cool down below brings it back to zero or more.
            delaySeconds = remainingValiditySeconds;

        }

        // The cool down counts from the last exchange of any kind. Example: expires_in 120 with
        // the 300 second margin gives a delay of 0, and the cool down still holds the next request
        // back by 10 to 59 seconds, minus the seconds since the last request was sent. This keeps
        // short-lived tokens and repeated failures from triggering requests back to back.
        long remainingCoolDownSeconds = getRemainingCoolDownSeconds(stateContext);
        long effectiveDelaySeconds = Math.max(
                delaySeconds,
                remainingCoolDownSeconds
        );

        // Built only after the delay is fixed; the interactive supplier wraps a refresh token
        // captured earlier.
        OAuth2AccessTokenRequest accessTokenRequest = accessTokenRequestSupplier.get();

        DelayedAccessTokenRequest delayedAccessTokenRequest = new DelayedAccessTokenRequest(effectiveDelaySeconds, accessTokenRequest);
        return GetDelayedAccessTokenRequestResult.newSuccessfulResult(delayedAccessTokenRequest);
    }

    /**
     * Each subclass supplies its own request builder to the shared method above, or reports why no
     * request can be built.
     */
    abstract GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequest(InternalState.Context stateContext);

    /**
     * Immutable base of every state. Each subclass overrides only its own isX and getAsX, while
     * the base versions answer false or throw UnsupportedOperationException. Code therefore checks
     * isX and then calls getAsX instead of casting.
     */
    abstract static class InternalState implements State {

        private final Context context;

        private InternalState(Context context) {
            this.context = context;
        }

        /**
         * Shared by consecutive states. next() carries the exchanges forward and adds one to seq,
         * and next(Exchanges) does the same with replaced exchanges.
         */
        static class Context {

            private final OAuth2TokenLifecycle lifecycle;
            private final Exchanges exchanges;
            /**
             * Starts at 0 and grows by one with every next call. save passes it to the accumulator
             * together with the exchanges.
             */
            private final long seq;

            /**
             * Intended for {@link New} initializations
             */
            Context(OAuth2TokenLifecycle lifecycle) {
                this.lifecycle = requireNonNull(lifecycle, "lifecycle cannot be null");
                this.exchanges = new Exchanges();
                this.seq = 0;
            }

            Context(OAuth2TokenLifecycle lifecycle, Exchanges exchanges) {
                this(
                        lifecycle,
                        exchanges,
                        0
                );
            }

            Context(OAuth2TokenLifecycle lifecycle,
                    Exchanges exchanges,
                    long seq) {

                this.lifecycle = requireNonNull(lifecycle, "lifecycle cannot be null");
                // Only this constructor path rejects null exchanges; the single-argument one
                // builds an empty Exchanges itself.
                this.exchanges = requireNonNull(exchanges, "exchanges cannot be null");
                this.seq = seq;
            }

            Context next() {
                // Returns a new context rather than changing this one, so earlier states keep
                // their own seq and exchanges.
                return new Context(this.lifecycle, this.exchanges, seq + 1);
            }

            Context next(Exchanges exchanges) {
                return new Context(this.lifecycle, exchanges, seq + 1);
            }

            OAuth2TokenLifecycle getLifecycle() {
                return lifecycle;
            }

            Exchanges getExchanges() {
                return exchanges;
            }

            /**
             * Does nothing without a store. Otherwise it submits this context's exchanges with its
             * seq and leaves the actual write to the accumulator.
             */
            void save() {
                getLifecycle()
                        .getExchangesAccumulator()
                        .ifPresent(exchangesAccumulator ->
                                exchangesAccumulator.submit(exchanges, seq)
                        );
            }

            GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequest() {
                // Dispatches to the concrete lifecycle, so the same state code plans either
                // refresh-token or client-credentials requests.
                return getLifecycle().getDelayedAccessTokenRequest(this);
            }

        }

        @Override
        public String toString() {
            // Prints the state's simple class name with its hash, which is what the transition
            // debug messages show.
            return "InternalState{" +
                    getClass().getSimpleName() +
                    "@" +
                    Integer.toHexString(hashCode())
                    + "}";
        }

        Context getContext() {
            return context;
        }

        @Override
        public Exchanges getExchanges() {
            return getContext().getExchanges();
        }

        @Override
        public CompletionStage<String> getAccessTokenAsync() {
            // Non-running states answer with an already failed stage named after the state, for
            // example IllegalStateException("Stopped"), rather than a stage that never completes.
            return CompletableFuture.failedStage(new IllegalStateException(getClass().getSimpleName()));
        }

        @Override
        public Optional<Long> getExpirationTimestamp() {
            // Non-running states never report an expiry, even when loaded exchanges hold one.
            return Optional.empty();
        }

        @Override
        public Optional<Long> getNextRefreshInSeconds() {
            return Optional.empty();
        }

        boolean isNew() {
            return false;
        }

        boolean isStarting() {
            return false;
        }

        boolean isStarted() {
            return false;
        }

        boolean isScheduling() {
            return false;
        }

        boolean isScheduled() {
            return false;
        }

        boolean isQueueing() {
            return false;
        }

        boolean isQueued() {
            return false;
        }

        boolean isRequesting() {
            return false;
        }

        boolean isRequested() {
            return false;
        }

        boolean isProcessing() {
            return false;
        }

        boolean isProcessed() {
            return false;
        }

        boolean isStopping() {
            return false;
        }

        boolean isStopped() {
            return false;
        }

        @Override
        public boolean isRunning() {
            // Overridden only in Running, which every state between Started and Processed extends.
            return false;
        }

        private UnsupportedOperationException newUnsupportedOperationException() {
            // Carries the simple name of the actual state, so a misuse says which state was
            // current.
            return new UnsupportedOperationException(getClass().getSimpleName());
        }

        New getAsNew() {
            // Each getAsX in the base throws; only the matching subclass overrides it to return
            // itself.
            throw newUnsupportedOperationException();
        }

        Starting getAsStarting() {
            throw newUnsupportedOperationException();
        }

        Started getAsStarted() {
            throw newUnsupportedOperationException();
        }

        Scheduling getAsScheduling() {
            throw newUnsupportedOperationException();
        }

        Scheduled getAsScheduled() {
            throw newUnsupportedOperationException();
        }

        Queueing getAsQueueing() {
            throw newUnsupportedOperationException();
        }

        Queued getAsQueued() {
            throw newUnsupportedOperationException();
        }

        Requesting getAsRequesting() {
            throw newUnsupportedOperationException();
        }

        Requested getAsRequested() {
            throw newUnsupportedOperationException();
        }

        Processing getAsProcessing() {
            throw newUnsupportedOperationException();
        }

        Processed getAsProcessed() {
            throw newUnsupportedOperationException();
        }

        Stopping getAsStopping() {
            throw newUnsupportedOperationException();
        }

        Stopped getAsStopped() {
            throw newUnsupportedOperationException();
        }

        Running getAsRunning() {
            throw newUnsupportedOperationException();
        }

        /**
         * Initial state holding an empty context. toStarting is its only exit, and only startup
         * calls it.
         */
        static class New extends InternalState {

            private New(Context context) {
                super(context);
            }

            @Override
            boolean isNew() {
                return true;
            }

            @Override
            New getAsNew() {
                return this;
            }

            Starting toStarting() {
                // next() keeps the empty exchanges and moves seq from 0 to 1.
                Context context = getContext().next();
                return new Starting(context);
            }

        }

        /**
         * Loads the persisted {@link Exchanges}, if any, on the transition to {@link Started}.
         */
        static class Starting extends InternalState {

            private Starting(Context context) {
                super(context);
            }

            @Override
            boolean isStarting() {
                return true;
            }

            @Override
            Starting getAsStarting() {
                return this;
            }

            Started toStarted() {
                Context oldContext = getContext();
                // Replaces the empty exchanges with persisted ones when the store returns any.
                // Either way seq advances by one.
                Context newContext =
                        oldContext
                                .getLifecycle()
                                .getExchangesAccumulator()
                                .map(OAuth2ExchangesAccumulator::getExchangesStore)
                                .flatMap(Exchanges.Store::load)
                                .map(oldContext::next)
                                .orElseGet(oldContext::next);

                // A fresh, incomplete future. Callers of getAccessTokenAsync wait on it until the
                // first usable token is processed or shutdown fails it.
                CompletableFuture<String> accessTokenFuture = new CompletableFuture<>();

                // Planned from the loaded exchanges. A still valid stored token waits until its
                // refresh point, while an empty history gives an immediate client-credentials
                // request or, for the interactive lifecycle, an unschedulable state.
                GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequestResult =
                        newContext.getDelayedAccessTokenRequest();

                if (getDelayedAccessTokenRequestResult.isSuccessful()) {
                    DelayedAccessTokenRequest delayedAccessTokenRequest = getDelayedAccessTokenRequestResult.getAsSuccessful().getDelayedAccessTokenRequest();
                    return new Started.Schedulable(
                            newContext,
                            accessTokenFuture,
                            delayedAccessTokenRequest
                    );
                }

                String reason = getDelayedAccessTokenRequestResult.getAsUnSuccessful().getReason();
                return new Started.UnSchedulable(
                        newContext,
                        accessTokenFuture,
                        reason
                );
            }

        }

        /**
         * Base of every state between startup and shutdown. It holds the future given to callers
         * waiting for a token, and that future passes unchanged from state to state until a
         * processed success swaps in a new one.
         */
        abstract static class Running extends InternalState {

            private final CompletableFuture<String> accessTokenFuture;

            private Running(Context context,
                            CompletableFuture<String> accessTokenFuture) {
                super(context);
                // Never null, so shutdown can always fail the future of whichever running state it
                // replaced.
                this.accessTokenFuture = requireNonNull(accessTokenFuture, "accessTokenFuture cannot be null");
            }

            @Override
            public boolean isRunning() {
                return true;
            }

            @Override
            Running getAsRunning() {
                return this;
            }

            CompletableFuture<String> getAccessTokenFuture() {
                return accessTokenFuture;
            }

            private RemainingValidity remainingValidity(long timestamp,
                                                        long expiresIn) {

                // Each call reads the ticker anew, so the same exchange can be valid on one call
                // and expired on the next.
                long now = getContext().getLifecycle().getTicker().getAsLong();
                return new RemainingValidity(
                        now,
                        timestamp,
                        expiresIn
                );
            }

            /**
             * Uses the response's expires_in, or else the default expiration. It is empty when
             * neither exists, which means the token has no known expiry.
             */
            private Optional<RemainingValidity> remainingAccessTokenValidity(OAuth2AccessTokenExchange.Success lastSuccessfulExchange) {
                long responseTimestamp = lastSuccessfulExchange.getResponseTimestamp();
                OAuth2TokenLifecycle lifecycle = getContext().getLifecycle();

                return lastSuccessfulExchange
                        .getResponse()
                        .getAsSuccess()
                        .getExpiresIn()
                        .or(lifecycle::getDefaultAccessTokenExpirationSeconds)
                        .map(expiresIn ->
                                remainingValidity(
                                        responseTimestamp,
                                        expiresIn
                                )
                        );
            }

            /**
             * An unknown expiry counts as not expired, so such a token keeps being handed out
             * directly.
             */
            boolean isAccessTokenExpired(OAuth2AccessTokenExchange.Success lastSuccessfulExchange) {
                return remainingAccessTokenValidity(lastSuccessfulExchange)
                        .map(RemainingValidity::isExpired)
                        .orElse(false);
            }

            @Override
            public CompletionStage<String> getAccessTokenAsync() {
                // Hands back the last token at once while it is valid. Otherwise it returns a
                // minimal stage of the pending future, so callers cannot complete that future
                // themselves and are released only by the next processed success or by shutdown.
                return getExchanges()
                        .getLastSuccessfulExchange()
                        .filter(Predicate.not(this::isAccessTokenExpired))
                        .map(OAuth2AccessTokenExchange.Success::getResponse)
                        .map(OAuth2AccessTokenResponse::getAsSuccess)
                        .map(OAuth2AccessTokenResponse.Success::getAccessToken)
                        .map(CompletableFuture::completedStage)
                        .orElseGet(accessTokenFuture::minimalCompletionStage);
            }

            @Override
            public Optional<Long> getExpirationTimestamp() {
                // Expiration as a ticker timestamp in nanoseconds. Compare it with readings of the
                // same ticker, not with wall-clock time.
                return getExchanges()
                        .getLastSuccessfulExchange()
                        .flatMap(this::remainingAccessTokenValidity)
                        .map(RemainingValidity::getExpirationTimestamp);
            }

            /**
             * Used both by refresh, with a caller-supplied request, and by Scheduled, with its
             * planned request. The access token future carries over unchanged.
             */
            Queueing toQueueing(OAuth2AccessTokenRequest accessTokenRequest) {
                Context context = getContext().next();
                return new Queueing(
                        context,
                        getAccessTokenFuture(),
                        accessTokenRequest
                );
            }

            Stopping toStopping() {
                // Any running state may stop, which lets shutdown take over from whatever step is
                // in progress.
                Context context = getContext().next();
                return new Stopping(context);
            }

        }

        /**
         * Either schedulable or unschedulable
         */
        abstract static class Started extends Running {

            private Started(Context context, CompletableFuture<String> accessTokenFuture) {
                super(
                        context,
                        accessTokenFuture
                );
            }

            @Override
            public String toString() {
                // Adds the parent name, giving for example
                // InternalState{Started.Schedulable@1b6d3586} in transition logs.
                return "InternalState{" +
                        "Started" +
                        "." +
                        getClass().getSimpleName() +
                        "@" +
                        Integer.toHexString(hashCode())
                        + "}";
            }

            @Override
            boolean isStarted() {
                return true;
            }

            @Override
            Started getAsStarted() {
                return this;
            }

            abstract boolean isSchedulable();

            abstract Schedulable getAsSchedulable();

            abstract UnSchedulable getAsUnSchedulable();

            /**
             * A delayed access token request is available for scheduling.
             */
            static class Schedulable extends Started {

                /**
                 * Planned in Starting.toStarted from the exchanges loaded there; it is handed
                 * unchanged to Scheduling.
                 */
                private final DelayedAccessTokenRequest delayedAccessTokenRequest;

                private Schedulable(Context context,
                                    CompletableFuture<String> accessTokenFuture,
                                    DelayedAccessTokenRequest delayedAccessTokenRequest) {
                    super(
                            context,
                            accessTokenFuture
                    );
                    this.delayedAccessTokenRequest = requireNonNull(delayedAccessTokenRequest, "delayedAccessTokenRequest cannot be null");
                }

                DelayedAccessTokenRequest getDelayedAccessTokenRequest() {
                    return delayedAccessTokenRequest;
                }

                @Override
                public Optional<Long> getNextRefreshInSeconds() {
                    // Reports the delay planned when this state was built. Unlike Scheduled, it
                    // does not count down.
                    long nextRefreshInSeconds = getDelayedAccessTokenRequest().delaySeconds();
                    return Optional.of(nextRefreshInSeconds);
                }

                @Override
                boolean isSchedulable() {
                    return true;
                }

                @Override
                Schedulable getAsSchedulable() {
                    return this;
                }

                @Override
                UnSchedulable getAsUnSchedulable() {
                    throw new UnsupportedOperationException(getClass().getSimpleName());
                }

                Scheduling toScheduling() {
                    // Keeps the planned request and delay intact; schedule(Scheduling) reads them
                    // to arm the timer.
                    Context context = getContext().next();
                    return new Scheduling(
                            context,
                            getAccessTokenFuture(),
                            getDelayedAccessTokenRequest()
                    );
                }

            }

            /**
             * No delayed access token request could be computed, e.g. no refresh token is
             * available: the lifecycle continues from an explicit call to
             * {@link #refresh(OAuth2AccessTokenRequest) refresh}
             */
            static class UnSchedulable extends Started {

                private final String reason;

                /**
                 * Stays in place until refresh or shutdown moves it on, since nothing is scheduled
                 * from here. newAuthorizationGrant leads out of it through refresh.
                 */
                UnSchedulable(Context context,
                              CompletableFuture<String> accessTokenFuture,
                              String reason) {
                    super(
                            context,
                            accessTokenFuture
                    );
                    // The reason is only logged by startup; it does not change what the state
                    // does.
                    this.reason = requireNonNull(reason, "reason cannot be null");
                }

                String getReason() {
                    return reason;
                }

                @Override
                boolean isSchedulable() {
                    return false;
                }

                @Override
                Schedulable getAsSchedulable() {
                    throw new UnsupportedOperationException(getClass().getSimpleName());
                }

                @Override
                UnSchedulable getAsUnSchedulable() {
                    return this;
                }

            }

        }

        /**
         * Short-lived state between choosing a delay and arming the timer. The ScheduledFuture
         * exists only in the next state.
         */
        static class Scheduling extends Running {

            private final DelayedAccessTokenRequest delayedAccessTokenRequest;

            private Scheduling(Context context,
                               CompletableFuture<String> accessTokenFuture,
                               DelayedAccessTokenRequest delayedAccessTokenRequest) {
                super(
                        context,
                        accessTokenFuture
                );
                this.delayedAccessTokenRequest = requireNonNull(delayedAccessTokenRequest, "delayedAccessTokenRequest cannot be null");
            }

            @Override
            boolean isScheduling() {
                return true;
            }

            @Override
            Scheduling getAsScheduling() {
                return this;
            }

            DelayedAccessTokenRequest getDelayedAccessTokenRequest() {
                return delayedAccessTokenRequest;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                // Still the planned delay, since the timer has not been armed yet.
                long nextRefreshInSeconds = getDelayedAccessTokenRequest().delaySeconds();
                return Optional.of(nextRefreshInSeconds);
            }

            Scheduled toScheduled(ScheduledFuture<?> scheduledFuture) {
                // Drops the delay; from here on the remaining delay is read from the scheduled
                // future itself.
                Context context = getContext().next();
                return new Scheduled(
                        context,
                        getAccessTokenFuture(),
                        scheduledFuture,
                        getDelayedAccessTokenRequest().accessTokenRequest()
                );
            }

        }

        static class Scheduled extends Running {

            private final ScheduledFuture<?> scheduledFuture;
            private final OAuth2AccessTokenRequest accessTokenRequest;

            private Scheduled(Context context,
                              CompletableFuture<String> accessTokenFuture,
                              ScheduledFuture<?> scheduledFuture,
                              OAuth2AccessTokenRequest accessTokenRequest) {
                super(
                        context,
                        accessTokenFuture
                );
                this.scheduledFuture = requireNonNull(scheduledFuture, "scheduledFuture cannot be null");
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
            }

            @Override
            boolean isScheduled() {
                return true;
            }

            @Override
            Scheduled getAsScheduled() {
                return this;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                // Counts down on the scheduled future. getDelay returns zero or less once the
                // delay has elapsed.
                long nextRefreshInSeconds = scheduledFuture.getDelay(TimeUnit.SECONDS);
                return Optional.of(nextRefreshInSeconds);
            }

            private void cancel() {
                LoggerEx log = getContext().getLifecycle().getLog();

                if (log.isDebugEnabled()) {
                    // Read before cancelling, so the log shows how much of the wait was left.
                    long delayMillis = scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
                    log.debugf(
                            "Cancelling scheduled queue task with remaining delay of %s",
                            FormatUtil.formatDuration(delayMillis)
                    );
                }

                // cancel(false) leaves a task that is already running alone. That task's later
                // transition out of this state fails, because the state has moved on, and it stops
                // there.
                boolean cancelled = scheduledFuture.cancel(false);

                if (log.isDebugEnabled()) {
                    if (cancelled) {
                        log.debug("Successfully cancelled scheduled queue task");
                    } else {
                        log.debugf(
                                "Unable to cancel scheduled queue task (alreadyCancelled=%s, alreadyDone=%s)",
                                scheduledFuture.isCancelled(),
                                scheduledFuture.isDone()
                        );
                    }
                }
            }

            OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            Queueing toQueueing() {
                // Reuses the request planned at scheduling time; refresh instead passes its own
                // request to Running.toQueueing.
                return toQueueing(getAccessTokenRequest());
            }

        }

        /**
         * Short-lived state between deciding to send a request and submitting it to the worker
         * executor.
         */
        static class Queueing extends Running {

            private final OAuth2AccessTokenRequest accessTokenRequest;

            private Queueing(Context context,
                             CompletableFuture<String> accessTokenFuture,
                             OAuth2AccessTokenRequest accessTokenRequest) {
                super(
                        context,
                        accessTokenFuture
                );
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
            }

            @Override
            boolean isQueueing() {
                return true;
            }

            @Override
            Queueing getAsQueueing() {
                return this;
            }

            OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                // 0 in every in-flight state, meaning a request is already under way.
                return Optional.of(0L);
            }

            Queued toQueued(Future<?> future) {
                Context context = getContext().next();
                return new Queued(
                        context,
                        getAccessTokenFuture(),
                        future,
                        getAccessTokenRequest()
                );
            }

        }

        static class Queued extends Running {

            private final Future<?> future;
            private final OAuth2AccessTokenRequest accessTokenRequest;

            private Queued(Context context,
                           CompletableFuture<String> accessTokenFuture,
                           Future<?> future,
                           OAuth2AccessTokenRequest accessTokenRequest) {
                super(
                        context,
                        accessTokenFuture
                );
                this.future = requireNonNull(future, "future cannot be null");
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
            }

            @Override
            boolean isQueued() {
                return true;
            }

            @Override
            Queued getAsQueued() {
                return this;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                return Optional.of(0L);
            }

            private void cancel() {
                LoggerEx log = getContext().getLifecycle().getLog();

                // Same non-interrupting cancel as in Scheduled. A request task that already
                // started finds the state different from this one at its first transition and
                // aborts.
                boolean cancelled = future.cancel(false);

                if (log.isDebugEnabled()) {
                    if (cancelled) {
                        log.debug("Successfully cancelled queued access token request");
                    } else {
                        log.debugf(
                                "Unable to cancel queued access token request (alreadyCancelled=%s, alreadyDone=%s)",
                                future.isCancelled(),
                                future.isDone()
                        );
                    }
                }
            }

            OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            Requesting toRequesting() {
                Context context = getContext().next();
                return new Requesting(
                        context,
                        getAccessTokenFuture(),
                        getAccessTokenRequest()
                );
            }

        }

        /**
         * Entered before the client is obtained, so the request has not been sent yet while in
         * this state.
         */
        static class Requesting extends Running {

            private final OAuth2AccessTokenRequest accessTokenRequest;

            private Requesting(Context context,
                               CompletableFuture<String> accessTokenFuture,
                               OAuth2AccessTokenRequest accessTokenRequest) {
                super(
                        context,
                        accessTokenFuture
                );
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
            }

            @Override
            boolean isRequesting() {
                return true;
            }

            @Override
            Requesting getAsRequesting() {
                return this;
            }

            OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                return Optional.of(0L);
            }

            Requested toRequested() {
                Context context = getContext().next();
                // The request timestamp is read here, before the client is fetched and the request
                // is sent. Cool downs and stored exchanges measure from this point.
                return new Requested(
                        context,
                        getAccessTokenFuture(),
                        getAccessTokenRequest(),
                        context.getLifecycle().getTicker().getAsLong()
                );
            }

        }

        static class Requested extends Running {

            private final OAuth2AccessTokenRequest accessTokenRequest;
            private final long accessTokenRequestTimestamp;

            private Requested(Context context,
                              CompletableFuture<String> accessTokenFuture,
                              OAuth2AccessTokenRequest accessTokenRequest,
                              long accessTokenRequestTimestamp) {
                super(
                        context,
                        accessTokenFuture
                );
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
                this.accessTokenRequestTimestamp = accessTokenRequestTimestamp;
            }

            @Override
            boolean isRequested() {
                return true;
            }

            @Override
            Requested getAsRequested() {
                return this;
            }

            private OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            private long getAccessTokenRequestTimestamp() {
                return accessTokenRequestTimestamp;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                return Optional.of(0L);
            }

            Processing.Success toProcessing(OAuth2AccessTokenResponse accessTokenResponse) {
                // Both toProcessing variants advance seq once more; the transition to Processing
                // happens later, in process.
                Context context = getContext().next();

                return new Processing.Success(
                        context,
                        getAccessTokenFuture(),
                        getAccessTokenRequest(),
                        getAccessTokenRequestTimestamp(),
                        accessTokenResponse
                );
            }

            Processing.Error toProcessing(Throwable throwable) {
                Context context = getContext().next();

                return new Processing.Error(
                        context,
                        getAccessTokenFuture(),
                        getAccessTokenRequest(),
                        getAccessTokenRequestTimestamp(),
                        throwable
                );
            }

        }

        /**
         * Holds the raw outcome of one request. toProcessed turns it into an exchange, updates the
         * exchanges and plans the next request.
         */
        abstract static class Processing extends Running {

            private final OAuth2AccessTokenRequest accessTokenRequest;
            private final long accessTokenRequestTimestamp;

            private Processing(Context context,
                               CompletableFuture<String> accessTokenFuture,
                               OAuth2AccessTokenRequest accessTokenRequest,
                               long accessTokenRequestTimestamp) {
                super(
                        context,
                        accessTokenFuture
                );
                this.accessTokenRequest = requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");
                this.accessTokenRequestTimestamp = accessTokenRequestTimestamp;
            }

            @Override
            public String toString() {
                return "InternalState{" +
                        "Processing" +
                        "." +
                        getClass().getSimpleName() +
                        "@" +
                        Integer.toHexString(hashCode()) +
                        "}";
            }

            OAuth2AccessTokenRequest getAccessTokenRequest() {
                return accessTokenRequest;
            }

            long getAccessTokenRequestTimestamp() {
                return accessTokenRequestTimestamp;
            }

            @Override
            boolean isProcessing() {
                return true;
            }

            @Override
            Processing getAsProcessing() {
                return this;
            }

            @Override
            public Optional<Long> getNextRefreshInSeconds() {
                return Optional.of(0L);
            }

            Processed toProcessed(OAuth2AccessTokenExchange lastExchange) {
                // Shared path for outcomes that bring no new token. The new exchange replaces only
                // the last exchange, while the last successful exchange and the last refresh token
                // stay. Example: a refresh sent 3200 seconds into a 3600 second token fails; the
                // remaining 100 seconds minus the 300 margin floor to 0, and the cool down of 10
                // to 59 seconds sets the retry.
                Context currentStateContext = getContext();

                Exchanges oldExchanges = currentStateContext.getExchanges();

                final Exchanges newExchanges;

                Optional<OAuth2AccessTokenExchange.Success> optLastSuccessfulExchange = oldExchanges.getLastSuccessfulExchange();

                if (optLastSuccessfulExchange.isPresent()) {
                    OAuth2AccessTokenExchange.Success lastSuccessfulExchange = optLastSuccessfulExchange.get();
                    Optional<OAuth2AccessTokenExchange.Success> optLastRefreshToken = oldExchanges.getLastRefreshToken();

                    if (optLastRefreshToken.isPresent()) {
                        OAuth2AccessTokenExchange.Success lastRefreshToken = optLastRefreshToken.get();
                        newExchanges = new Exchanges(
                                lastExchange,
                                lastSuccessfulExchange,
                                lastRefreshToken
                        );
                    } else {
                        newExchanges = new Exchanges(
                                lastExchange,
                                lastSuccessfulExchange
                        );
                    }
                } else {
                    newExchanges = new Exchanges(lastExchange);
                }

                Context nextStateContext = currentStateContext.next(newExchanges);
                GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequestResult = nextStateContext.getDelayedAccessTokenRequest();

                if (getDelayedAccessTokenRequestResult.isSuccessful()) {
                    DelayedAccessTokenRequest delayedAccessTokenRequest = getDelayedAccessTokenRequestResult.getAsSuccessful().getDelayedAccessTokenRequest();

                    // The two nulls mean no future is completed here, so callers keep waiting on
                    // the same future.
                    return new Processed.Schedulable(
                            nextStateContext,
                            getAccessTokenFuture(),
                            null,
                            null,
                            delayedAccessTokenRequest
                    );
                }

                String reason = getDelayedAccessTokenRequestResult.getAsUnSuccessful().getReason();

                return new Processed.UnSchedulable(
                        nextStateContext,
                        getAccessTokenFuture(),
                        null,
                        null,
                        reason
                );
            }

            abstract Processed toProcessed();

            static class Success extends Processing {

                private final OAuth2AccessTokenResponse accessTokenResponse;
                private final long accessTokenResponseTimestamp;

                private Success(Context context,
                                CompletableFuture<String> accessTokenFuture,
                                OAuth2AccessTokenRequest accessTokenRequest,
                                long accessTokenRequestTimestamp,
                                OAuth2AccessTokenResponse accessTokenResponse) {
                    super(
                            context,
                            accessTokenFuture,
                            accessTokenRequest,
                            accessTokenRequestTimestamp
                    );
                    this.accessTokenResponse = requireNonNull(accessTokenResponse, "accessTokenResponse cannot be null");
                    // Read when Requested.toProcessing builds this state in the response handler,
                    // so it marks when the outcome was handed over for processing.
                    accessTokenResponseTimestamp = context.getLifecycle().getTicker().getAsLong();
                }

                private Processed toProcessed(OAuth2AccessTokenResponse.Success successfulAccessTokenResponse) {
                    // The new success records request and response timestamps from the same
                    // ticker; its response timestamp is where the next delay counts from.
                    OAuth2AccessTokenExchange.Success lastSuccessfulExchange = OAuth2AccessTokenExchange.Success.of(
                            getAccessTokenRequest(),
                            getAccessTokenRequestTimestamp(),
                            successfulAccessTokenResponse,
                            accessTokenResponseTimestamp
                    );

                    Exchanges exchanges;

                    // A response carrying a refresh token fills all three exchanges. Otherwise the
                    // previous refresh token exchange is kept, so later refresh requests can still
                    // use it.
                    if (successfulAccessTokenResponse
                            .getRefreshToken()
                            .isPresent()) {
                        exchanges = new Exchanges(
                                lastSuccessfulExchange,
                                lastSuccessfulExchange,
                                lastSuccessfulExchange
                        );
                    } else {
                        Optional<OAuth2AccessTokenExchange.Success> optLastRefreshToken = getContext().getExchanges().getLastRefreshToken();

                        if (optLastRefreshToken.isPresent()) {
                            OAuth2AccessTokenExchange.Success lastRefreshToken = optLastRefreshToken.get();
                            exchanges = new Exchanges(
                                    lastSuccessfulExchange,
                                    lastSuccessfulExchange,
                                    lastRefreshToken
                            );
                        } else {
                            exchanges = new Exchanges(
                                    lastSuccessfulExchange,
                                    lastSuccessfulExchange
                            );
                        }
                    }

                    CompletableFuture<String> newAccessTokenFuture;
                    String accessToken;
                    CompletableFuture<String> accessTokenFutureToComplete;

                    // A token already expired on arrival does not release waiting callers: the
                    // current future is kept for the next round and nothing is completed.
                    // Otherwise the current future is marked for completion and the following
                    // states get a fresh one.
                    if (isAccessTokenExpired(lastSuccessfulExchange)) {
                        newAccessTokenFuture = getAccessTokenFuture();
                        accessToken = null;
                        accessTokenFutureToComplete = null;
                    } else {
                        newAccessTokenFuture = new CompletableFuture<>();
                        accessToken = successfulAccessTokenResponse.getAccessToken();
                        accessTokenFutureToComplete = getAccessTokenFuture();
                    }

                    // Plans the next request from the new exchanges, so the delay now counts from
                    // this response's timestamp.
                    Context nextStateContext = getContext().next(exchanges);

                    GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequestResult = nextStateContext.getDelayedAccessTokenRequest();

                    if (getDelayedAccessTokenRequestResult.isSuccessful()) {
                        DelayedAccessTokenRequest delayedAccessTokenRequest = getDelayedAccessTokenRequestResult.getAsSuccessful().getDelayedAccessTokenRequest();

                        return new Processed.Schedulable(
                                nextStateContext,
                                newAccessTokenFuture,
                                accessToken,
                                accessTokenFutureToComplete,
                                delayedAccessTokenRequest
                        );
                    }

                    String reason = getDelayedAccessTokenRequestResult.getAsUnSuccessful().getReason();

                    return new Processed.UnSchedulable(
                            nextStateContext,
                            newAccessTokenFuture,
                            accessToken,
                            accessTokenFutureToComplete,
                            reason
                    );
                }

                private Processed toProcessed(OAuth2AccessTokenResponse.Error errorResponse) {
                    OAuth2AccessTokenExchange lastExchange = OAuth2AccessTokenExchange.Success.of(
                            getAccessTokenRequest(),
                            getAccessTokenRequestTimestamp(),
                            errorResponse,
                            accessTokenResponseTimestamp
                    );

                    return toProcessed(lastExchange);
                }

                @Override
                Processed toProcessed() {
                    // Picks the success or error path from the response itself. An error response
                    // also ends in the shared path, which keeps the last success.
                    if (accessTokenResponse.isSuccess()) {
                        return toProcessed(accessTokenResponse.getAsSuccess());
                    }

                    return toProcessed(accessTokenResponse.getAsError());
                }

            }

            /**
             * Used when the request completed exceptionally, when no client could be obtained, or
             * when the completion carried neither response nor throwable.
             */
            static class Error extends Processing {

                private final Throwable throwable;
                private final long throwableTimestamp;

                private Error(Context context,
                              CompletableFuture<String> accessTokenFuture,
                              OAuth2AccessTokenRequest accessTokenRequest,
                              long accessTokenRequestTimestamp,
                              Throwable throwable) {
                    super(
                            context,
                            accessTokenFuture,
                            accessTokenRequest,
                            accessTokenRequestTimestamp
                    );
                    this.throwable = requireNonNull(throwable, "throwable cannot be null");
                    // Timestamp taken when this state is built, in the same place a response
                    // timestamp would be.
                    throwableTimestamp = context.getLifecycle().getTicker().getAsLong();
                }

                @Override
                Processed toProcessed() {
                    OAuth2AccessTokenExchange lastExchange = OAuth2AccessTokenExchange.Error.of(
                            getAccessTokenRequest(),
                            getAccessTokenRequestTimestamp(),
                            throwable,
                            throwableTimestamp
                    );

                    return toProcessed(lastExchange);
                }

            }

        }

        /**
         * Carries the token and the future to release. Both are null when this outcome releases no
         * callers, and process reads them only after this state has been installed.
         */
        abstract static class Processed extends Running {

            private final String accessToken;
            private final CompletableFuture<String> accessTokenFutureToComplete;

            private Processed(Context context,
                              CompletableFuture<String> accessTokenFuture,
                              String accessToken,
                              CompletableFuture<String> accessTokenFutureToComplete) {
                super(
                        context,
                        accessTokenFuture
                );
                this.accessToken = accessToken;
                this.accessTokenFutureToComplete = accessTokenFutureToComplete;
            }

            @Override
            public String toString() {
                return "InternalState{" +
                        "Processed" +
                        "." +
                        getClass().getSimpleName() +
                        "@" +
                        Integer.toHexString(hashCode())
                        + "}";
            }

            @Override
            boolean isProcessed() {
                return true;
            }

            @Override
            Processed getAsProcessed() {
                return this;
            }

            void save() {
                // Persists this state's exchanges through the context. process calls it only after
                // Processed was installed, so outcomes dropped by a lost race are never saved.
                getContext().save();
            }

            private Optional<String> getAccessToken() {
                return Optional.ofNullable(accessToken);
            }

            private Optional<CompletableFuture<String>> getAccessTokenFutureToComplete() {
                return Optional.ofNullable(accessTokenFutureToComplete);
            }

            abstract boolean isSchedulable();

            abstract Schedulable getAsSchedulable();

            abstract UnSchedulable getAsUnSchedulable();

            static class Schedulable extends Processed {

                private final DelayedAccessTokenRequest delayedAccessTokenRequest;

                private Schedulable(Context context,
                                    CompletableFuture<String> accessTokenFuture,
                                    String accessToken,
                                    CompletableFuture<String> accessTokenFutureToComplete,
                                    DelayedAccessTokenRequest delayedAccessTokenRequest) {
                    super(
                            context,
                            accessTokenFuture,
                            accessToken,
                            accessTokenFutureToComplete
                    );
                    this.delayedAccessTokenRequest = requireNonNull(delayedAccessTokenRequest, "delayedAccessTokenRequest cannot be null");
                }

                DelayedAccessTokenRequest getDelayedAccessTokenRequest() {
                    return delayedAccessTokenRequest;
                }

                @Override
                public Optional<Long> getNextRefreshInSeconds() {
                    // The planned delay, which the log in schedule(Scheduling) also reports before
                    // the timer is armed.
                    long nextRefreshInSeconds = getDelayedAccessTokenRequest().delaySeconds();
                    return Optional.of(nextRefreshInSeconds);
                }

                @Override
                boolean isSchedulable() {
                    return true;
                }

                @Override
                Schedulable getAsSchedulable() {
                    return this;
                }

                @Override
                UnSchedulable getAsUnSchedulable() {
                    throw new UnsupportedOperationException(getClass().getSimpleName());
                }

                Scheduling toScheduling() {
                    // Same hand-off as in Started.Schedulable, keeping whichever future
                    // toProcessed chose for the following states.
                    Context context = getContext().next();
                    return new Scheduling(
                            context,
                            getAccessTokenFuture(),
                            getDelayedAccessTokenRequest()
                    );
                }

            }

            static class UnSchedulable extends Processed {

                private final String reason;

                private UnSchedulable(Context context,
                                      CompletableFuture<String> accessTokenFuture,
                                      String accessToken,
                                      CompletableFuture<String> accessTokenFutureToComplete,
                                      String reason) {
                    super(
                            context,
                            accessTokenFuture,
                            accessToken,
                            accessTokenFutureToComplete
                    );
                    // Logged by process; the state then waits for refresh or shutdown.
                    this.reason = requireNonNull(reason, "reason cannot be null");
                }

                String getReason() {
                    return reason;
                }

                @Override
                boolean isSchedulable() {
                    return false;
                }

                @Override
                Schedulable getAsSchedulable() {
                    throw new UnsupportedOperationException(getClass().getSimpleName());
                }

                @Override
                UnSchedulable getAsUnSchedulable() {
                    return this;
                }

            }

        }

        /**
         * Reached from any running state. While the state is here, shutdown cancels pending work,
         * fails the waiting future and shuts down the accumulator.
         */
        static class Stopping extends InternalState {

            private Stopping(Context context) {
                super(context);
            }

            @Override
            boolean isStopping() {
                return true;
            }

            @Override
            Stopping getAsStopping() {
                return this;
            }

            Stopped toStopped() {
                Context context = getContext().next();
                return new Stopped(context);
            }

        }

        /**
         * Final state: no transition leads out of it, so startup and refresh both throw
         * afterwards.
         */
        static class Stopped extends InternalState {

            private Stopped(Context context) {
                super(context);
            }

            @Override
            boolean isStopped() {
                return true;
            }

            @Override
            Stopped getAsStopped() {
                return this;
            }

        }

    }

    private void transition(InternalState expectedState, InternalState targetState) {
        // Installs targetState only if the current state is expectedState by identity. Otherwise
        // it throws an IllegalStateException naming all three states, and callers treat that as
        // the sign that another thread moved the lifecycle on, then either abort their step or
        // retry.
        InternalState previousState = state.compareAndExchange(
                expectedState,
                targetState
        );

        if (previousState == expectedState) {
            log.debugf(
                    "Successfully transitioned from '%s' to '%s'",
                    expectedState,
                    targetState
            );
        } else {
            throw new IllegalStateException(String.format(
                    "Unable to transition from '%s' to '%s': state is '%s'",
                    expectedState,
                    targetState,
                    previousState
            ));
        }
    }

    /**
     * Runs on the worker executor once a response or failure arrives. Two transitions guard it: if
     * refresh or shutdown replaced Requested or Processing in the meantime, the outcome is dropped
     * without saving, completing or scheduling anything.
     */
    private void process(InternalState.Requested requested,
                         InternalState.Processing processing) {

        try {
            transition(requested, processing);
        } catch (IllegalStateException e) {
            log.debug("Aborted processing access token response", e);
            return;
        }

        // Computed before the second transition, so a lost race simply discards it.
        InternalState.Processed processed = processing.toProcessed();

        try {
            transition(processing, processed);
        } catch (IllegalStateException e) {
            log.debug("Aborted processed access token response", e);
            return;
        }

        // Saved before callers are released and before the next timer is armed.
        processed.save();

        // Completion runs on the worker executor, so callbacks chained by callers do not run on
        // this thread. Both values are present only when a valid token arrived.
        processed.getAccessTokenFutureToComplete().ifPresent(accessTokenFutureToComplete ->
                processed.getAccessToken().ifPresent(accessToken ->
                        accessTokenFutureToComplete.completeAsync(
                                accessToken::toString,
                                executorService
                        )
                )
        );

        // Unschedulable here means, for the interactive lifecycle, no refresh token, or for either
        // lifecycle a token with no known expiry.
        if (processed.isSchedulable()) {
            InternalState.Processed.Schedulable schedulable = processed.getAsSchedulable();
            schedule(schedulable);
        } else {
            InternalState.Processed.UnSchedulable unSchedulable = processed.getAsUnSchedulable();
            String reason = unSchedulable.getReason();
            log.debugf(
                    "Unable to schedule next request: %s",
                    reason
            );
        }

    }

    private void process(InternalState.Requested requested,
                         OAuth2AccessTokenResponse accessTokenResponse) {

        // Builds the Processing state up front; the guarded transition into it happens in the
        // shared process.
        InternalState.Processing.Success processing = requested.toProcessing(accessTokenResponse);
        process(
            requested,
            processing
        );
    }

    private void process(InternalState.Requested requested,
                         Throwable throwable) {

        // Throwable outcomes take the same guarded path, ending as an Error exchange.
        InternalState.Processing.Error processing = requested.toProcessing(throwable);
        process(
            requested,
            processing
        );
    }

    private void request(InternalState.Queued queued) {
        // Built from the Queued state the task was handed. A failed transition here means refresh
        // or shutdown replaced it after the task was submitted.
        InternalState.Requesting requesting = queued.toRequesting();

        try {
            transition(
                    queued,
                    requesting
            );
        } catch (IllegalStateException e) {
            log.debug("Aborted requesting access token", e);
            return;
        }

        // Created before the client is fetched, so both the failure path and the normal path share
        // one request timestamp.
        InternalState.Requested requested = requesting.toRequested();

        final OAuth2Client client;

        try {
            // A failing supplier becomes an Error exchange. The state passes through Requested and
            // is processed like a failed request, so the cool down and the next schedule still
            // apply.
            client = clientSupplier.get();
        } catch (Exception e) {
            try {
                transition(
                        requesting,
                        requested
                );
            } catch (IllegalStateException ise) {
                // Keeps the supplier's exception attached to the transition failure in the debug
                // log.
                ise.addSuppressed(e);
                log.debug("Aborted requesting access token", ise);
                return;
            }

            process(
                    requested,
                    e
            );
            return;
        }

        // Completed at the end of this method whether or not the final transition succeeds. If
        // that transition failed, the handler's own transition out of Requested fails too, and the
        // response is dropped.
        CompletableFuture<InternalState.Requested> futureRequestedState = new CompletableFuture<>();

        // The response is handled only once the Requested state has been set; the outcome is reported
        // through the state transitions, not through the returned completion stage
        OAuth2AccessTokenRequest accessTokenRequest = requested.getAccessTokenRequest();
        CompletionStage<OAuth2AccessTokenResponse> tokenRequestCompletionStage = client.requestAccessTokenAsync(accessTokenRequest);
        // Handled on the worker executor. A stage completed with neither response nor throwable is
        // still recorded as an error exchange rather than ignored.
        tokenRequestCompletionStage.whenCompleteAsync(
                (response, throwable) ->
                        futureRequestedState.thenAccept(req -> {
                            if (response != null) {
                                process(
                                        req,
                                        response
                                );
                            } else if (throwable != null) {
                                process(
                                        req,
                                        throwable
                                );
                            } else {
                                IllegalArgumentException iae = new IllegalArgumentException("both response and throwable args are null while handling access token response");

                                process(
                                        req,
                                        iae
                                );
                            }
                        }),
                executorService
        );

        try {
            transition(
                    requesting,
                    requested
            );
        } catch (IllegalStateException e) {
            // Not rethrown: the waiting handler below still runs and discovers the lost race on
            // its own.
            log.debug("Aborted requesting access token", e);
        }

        futureRequestedState.complete(requested);
    }

    private void queue(InternalState.Queueing queueing) {
        // The task is submitted before the Queued state exists, because that state needs the
        // task's Future. The task waits on this future, which the finally block completes in every
        // case, so request is never called before the transition outcome is known.
        CompletableFuture<InternalState.Queued> futureQueuedState = new CompletableFuture<>();

        // Will not request feedback from the future: will observe the state transitions to report any changes
        Future<?> future = executorService.submit(() ->
                futureQueuedState.thenAccept(OAuth2TokenLifecycle.this::request)
        );

        InternalState.Queued queued = queueing.toQueued(future);

        try {
            transition(queueing, queued);
        } catch (IllegalStateException e) {
            log.debug("Cancelling queued request task", e);
            // When the transition fails the task is cancelled; if it already started, request
            // finds the state differs from queued and aborts.
            queued.cancel();
            return;
        } finally {
            futureQueuedState.completeAsync(
                    () -> queued,
                    executorService
            );
        }
    }

    private void queue(InternalState.Scheduled scheduled) {
        // Entry point of the timer. It moves Scheduled to Queueing and submits the request; a
        // failed transition means refresh or shutdown took over first.
        InternalState.Queueing queueing = scheduled.toQueueing();

        try {
            transition(scheduled, queueing);
        } catch (IllegalStateException e) {
            log.debug("Queueing aborted", e);
            return;
        }

        queue(queueing);
    }

    private boolean transitionToQueueing(InternalState.Running running,
                                         InternalState.Queueing queueing) {

        // Reports a lost race as false, so refresh can read the state again and retry.
        try {
            transition(
                    running,
                    queueing
            );

            return true;
        } catch (IllegalStateException e) {
            log.debug("Retrying refresh", e);
            return false;
        }
    }

    void refresh(OAuth2AccessTokenRequest accessTokenRequest) {
        InternalState.Running running;
        InternalState.Queueing queueing;

        // Forces an immediate request from any running state, replacing whatever step is in
        // progress. The loop retries until its compare-and-exchange wins, and a state that is not
        // running makes it throw. Only after winning does it cancel the replaced state's timer or
        // queued task.
        do {
            InternalState currentState = state.get();

            if (currentState.isRunning()) {
                running = currentState.getAsRunning();
            } else {
                throw new IllegalStateException(String.format(
                        "Unable to refresh: state is '%s'",
                        currentState
                ));
            }

            queueing = running.toQueueing(accessTokenRequest);
        } while (!transitionToQueueing(
                running,
                queueing
        ));

        // Requests already sent are not cancelled. Their response handling later fails the
        // transition out of Requested and is discarded.
        if (running.isScheduled()) {
            InternalState.Scheduled scheduled = running.getAsScheduled();
            scheduled.cancel();
        } else if (running.isQueued()) {
            InternalState.Queued queued = running.getAsQueued();
            queued.cancel();
        }

        // Continues on the same path a fired timer takes.
        queue(queueing);
    }

    /**
     * Builds the concrete lifecycle's own request for a forced refresh and passes it to
     * refresh(OAuth2AccessTokenRequest).
     */
    public abstract void refresh();

    private void schedule(InternalState.Scheduling scheduling) {
        // Whole seconds; 0 arms a timer that fires at once.
        long delaySeconds = scheduling.getDelayedAccessTokenRequest().delaySeconds();

        log.debugf(
                "Scheduling next queue task in %s",
                FormatUtil.formatDuration(TimeUnit.SECONDS.toMillis(delaySeconds))
        );

        CompletableFuture<InternalState.Scheduled> futureScheduledState = new CompletableFuture<>();

        // Nobody needs to listen on the future: the queue task reports through the state transitions, and a
        // failed transition here cancels the scheduled task
        ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(
                () -> futureScheduledState.thenAccept(this::queue),
                delaySeconds,
                TimeUnit.SECONDS
        );

        InternalState.Scheduled scheduled = scheduling.toScheduled(scheduledFuture);

        try {
            transition(scheduling, scheduled);
        } catch (IllegalStateException e) {
            log.debug("Cancelling scheduled queue task", e);
            // A failed transition cancels the timer. A task that fired anyway fails its own
            // transition out of Scheduled and stops.
            scheduled.cancel();
            return;
        } finally {
            futureScheduledState.completeAsync(
                    () -> scheduled,
                    scheduledExecutorService
            );
        }
    }

    private void schedule(InternalState.Started.Schedulable started) {
        // First schedule after startup. Like the Processed variant, it moves to Scheduling and
        // then arms the timer.
        InternalState.Scheduling scheduling = started.toScheduling();

        try {
            transition(started, scheduling);
        } catch (IllegalStateException e) {
            log.debug("Scheduling aborted", e);
            return;
        }

        schedule(scheduling);
    }

    /**
     * Called only upon {@link InternalState.Processing#toProcessed()}
     */
    private void schedule(InternalState.Processed.Schedulable processed) {
        // Carries the future chosen in toProcessed into Scheduling.
        InternalState.Scheduling scheduling = processed.toScheduling();

        try {
            transition(processed, scheduling);
        } catch (IllegalStateException e) {
            log.debug("Scheduling aborted", e);
            return;
        }

        schedule(scheduling);
    }

    public void startup() {
        // Moves New to Starting, starts the accumulator, loads persisted exchanges while building
        // Started, then schedules the first request or logs why none can be planned. It works once
        // only: a second call, or a call after shutdown, throws IllegalStateException.
        InternalState firstState = state.get();

        if (!firstState.isNew()) {
            throw new IllegalStateException(String.format(
                    "Unable to startup: state is '%s'",
                    firstState
            ));
        }

        InternalState.New newState = firstState.getAsNew();
        InternalState.Starting starting = newState.toStarting();
        // Unlike later steps, these transitions are not caught, so a concurrent change during
        // startup reaches the caller as an exception.
        transition(
                firstState,
                starting
        );

        // Started after Starting is installed and before toStarted reads from the store.
        getExchangesAccumulator().ifPresent(OAuth2ExchangesAccumulator::startup);

        InternalState.Started started = starting.toStarted();
        transition(
                starting,
                started
        );

        if (started.isSchedulable()) {
            InternalState.Started.Schedulable schedulable = started.getAsSchedulable();
            schedule(schedulable);
        } else {
            InternalState.Started.UnSchedulable unSchedulable = started.getAsUnSchedulable();
            String reason = unSchedulable.getReason();
            log.debugf(
                    "Unable to schedule next request: %s",
                    reason
            );
        }
    }

    private boolean transitionToStopping(InternalState.Running running,
                                         InternalState.Stopping stopping) {

        // Same retry signal as transitionToQueueing, used by shutdown's loop.
        try {
            transition(
                    running,
                    stopping
            );

            return true;
        } catch (IllegalStateException e) {
            log.debug("Retrying shutdown", e);
            return false;
        }
    }

    public void shutdown() {
        InternalState.Running running;
        InternalState.Stopping stopping;

        // Retries until any running state has been swapped for Stopping. It then cancels a pending
        // timer or queued task and fails the current access token future, so callers still waiting
        // get an IllegalStateException. Calling it before startup, or twice, throws.
        do {
            InternalState currentState = state.get();

            if (currentState.isRunning()) {
                running = currentState.getAsRunning();
            } else {
                throw new IllegalStateException(String.format(
                        "Unable to shut down: state is '%s'",
                        currentState
                ));
            }

            stopping = running.toStopping();
        } while (!transitionToStopping(
                running,
                stopping
        ));

        if (running.isScheduled()) {
            InternalState.Scheduled scheduled = running.getAsScheduled();
            scheduled.cancel();
        } else if (running.isQueued()) {
            InternalState.Queued queued = running.getAsQueued();
            queued.cancel();
        }

        CompletableFuture<String> accessTokenFuture = running.getAccessTokenFuture();
        // This is the future of the replaced state, the one that pending getAccessTokenAsync
        // stages were built from.
        accessTokenFuture.completeExceptionally(new IllegalStateException("shutting down"));

        getExchangesAccumulator().ifPresent(OAuth2ExchangesAccumulator::shutdown);

        InternalState.Stopped stopped = stopping.toStopped();
        // Not caught: nothing else transitions out of Stopping, so this is expected to succeed.
        transition(
                stopping,
                stopped
        );
    }

    /**
     * Lifecycle started by an authorization code grant. newAuthorizationGrant sends the first
     * token request, and every planned or forced refresh after that uses the last stored refresh
     * token.
     */
    public static class Interactive extends OAuth2TokenLifecycle {

        /**
         * Read-only views, or null; added to every authorization-code request.
         */
        private final ListMultimap<String, String> additionalAuthorizationCodeAccessTokenRequestParameters;
        /**
         * Read-only views, or null; added to every refresh-token request built by
         * newRefreshRequest.
         */
        private final ListMultimap<String, String> additionalRefreshTokenAccessTokenRequestParameters;

        private Interactive(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                            Exchanges.Store exchangesStore,
                            LoggerEx log,
                            LongSupplier ticker,
                            ExecutorService executorService,
                            ScheduledExecutorService scheduledExecutorService,
                            OAuth2Scope scope,
                            Long defaultAccessTokenExpirationSeconds,
                            Long refreshBeforeExpirationSeconds,
                            ListMultimap<String, String> additionalAuthorizationCodeAccessTokenRequestParameters,
                            ListMultimap<String, String> additionalRefreshTokenAccessTokenRequestParameters) {

            super(
                    clientSupplier,
                    exchangesStore,
                    log,
                    ticker,
                    executorService,
                    scheduledExecutorService,
                    scope,
                    defaultAccessTokenExpirationSeconds,
                    refreshBeforeExpirationSeconds
            );

            // Wrapped as unmodifiable views, so the lifecycle cannot change them; changes made
            // through the caller's own reference still show through.
            this.additionalAuthorizationCodeAccessTokenRequestParameters = Optional
                    .ofNullable(additionalAuthorizationCodeAccessTokenRequestParameters)
                    .map(Multimaps::unmodifiableListMultimap)
                    .orElse(null);

            this.additionalRefreshTokenAccessTokenRequestParameters = Optional
                    .ofNullable(additionalRefreshTokenAccessTokenRequestParameters)
                    .map(Multimaps::unmodifiableListMultimap)
                    .orElse(null);
        }

        private OAuth2AccessTokenRequest.RefreshToken newRefreshRequest(String refreshToken) {
            // Builds a refresh-token request from the token string and the additional refresh
            // parameters.
            return OAuth2AccessTokenRequest.RefreshToken.builder()
                    .setRefreshToken(refreshToken)
                    .setAdditionalParameters(additionalRefreshTokenAccessTokenRequestParameters)
                    .build();
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public Interactive getAsInteractive() {
            return this;
        }

        @Override
        public NonInteractive getAsNonInteractive() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        @Override
        GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequest(InternalState.Context stateContext) {
            // Without a refresh token nothing can be planned. That is the case right after a first
            // start with no stored exchanges.
            Optional<OAuth2AccessTokenExchange.Success> optLastRefreshToken = stateContext
                    .getExchanges()
                    .getLastRefreshToken();

            if (optLastRefreshToken.isEmpty()) {
                return GetDelayedAccessTokenRequestResult.newUnSuccessfulResult("Refresh token is unavailable");
            }

            OAuth2AccessTokenExchange.Success lastRefreshToken = optLastRefreshToken.get();

            OAuth2AccessTokenResponse.Success lastRefreshTokenResponse = lastRefreshToken
                    .getResponse()
                    .getAsSuccess();

            // The lifecycle's own transitions set lastRefreshToken only from responses that carry
            // one. A loaded exchange without it ends here with NoSuchElementException.
            String refreshToken = lastRefreshTokenResponse
                    .getRefreshToken()
                    .orElseThrow(() -> new NoSuchElementException("Refresh token is missing"));

            // The token is captured now, while the request object is built only if a delay can be
            // planned.
            Supplier<OAuth2AccessTokenRequest> accessTokenRequestSupplier = () -> newRefreshRequest(refreshToken);

            return getDelayedAccessTokenRequest(
                    stateContext,
                    accessTokenRequestSupplier
            );
        }

        public void newAuthorizationGrant(OAuth2AuthorizationExchange authorizationExchange) {
            // Validates the grant before any request: an error exchange, an error response, or a
            // client ID that differs from the configured client's all throw
            // IllegalArgumentException. The authorization-code request then goes through refresh,
            // so the lifecycle must already be running.
            if (authorizationExchange.isError()) {
                throw new IllegalArgumentException("Authorization exchange is an error");
            }

            OAuth2AuthorizationExchange.Success successfulAuthorizationExchange = authorizationExchange.getAsSuccess();
            OAuth2AuthorizationResponse authorizationResponse = successfulAuthorizationExchange.getResponse();

            if (authorizationResponse.isError()) {
                throw new IllegalArgumentException("Authorization response is an error");
            }

            OAuth2AuthorizationResponse.Success successfulAuthorizationResponse = authorizationResponse.getAsSuccess();

            // Fetches the client through getClient, so a supplier failure surfaces here as a
            // RuntimeException instead of an Error exchange.
            OAuth2Client client = getClient();
            String expectedClientId = client.getConfig().getClientId();
            OAuth2AuthorizationRequest authorizationRequest = successfulAuthorizationExchange.getRequest();
            String actualClientId = authorizationRequest.getClientId();
            // StringUtils.equals is null-safe and treats two nulls as equal.
            if (!StringUtils.equals(expectedClientId, actualClientId)) {
                throw new IllegalArgumentException(String.format(
                        "Expected client ID to be '%s' but got '%s'",
                        expectedClientId,
                        actualClientId
                ));
            }

            String authorizationCode = successfulAuthorizationResponse.getCode();

            // Repeats the authorization request's redirect URI when one was given, and leaves it
            // null otherwise.
            URI redirectUri = authorizationRequest.getRedirectUri().orElse(null);

            OAuth2AccessTokenRequest.AuthorizationCode accessTokenRequest = OAuth2AccessTokenRequest.AuthorizationCode.builder()
                    .setAuthorizationCode(authorizationCode)
                    .setClientId(expectedClientId)
                    .setRedirectUri(redirectUri)
                    .setAdditionalParameters(additionalAuthorizationCodeAccessTokenRequestParameters)
                    .build();

            refresh(accessTokenRequest);
        }

        @Override
        public void refresh() {
            // Reads the refresh token from the current state's exchanges and throws without one;
            // newAuthorizationGrant is the way to obtain a first token.
            String refreshToken = getState()
                    .getExchanges()
                    .getLastRefreshToken()
                    .map(OAuth2AccessTokenExchange.Success::getResponse)
                    .map(OAuth2AccessTokenResponse::getAsSuccess)
                    .flatMap(OAuth2AccessTokenResponse.Success::getRefreshToken)
                    .orElseThrow(() -> new IllegalStateException("Unable to refresh due to missing refresh token"));

            OAuth2AccessTokenRequest.RefreshToken accessTokenRequest = newRefreshRequest(refreshToken);
            refresh(accessTokenRequest);
        }

        /**
         * Adds the two parameter multimaps. The base build() resolves defaults first and then
         * calls the hook below.
         */
        public static class Builder extends OAuth2TokenLifecycle.Builder<Interactive, Interactive.Builder> {

            private ListMultimap<String, String> additionalAuthorizationCodeAccessTokenRequestParameters;
            private ListMultimap<String, String> additionalRefreshTokenAccessTokenRequestParameters;

            private Builder() {
            }

            @Override
            Builder doGetThis() {
                return this;
            }

            public Builder setAdditionalAuthorizationCodeAccessTokenRequestParameters(ListMultimap<String, String> additionalAuthorizationCodeAccessTokenRequestParameters) {
                // Returns this directly, which matches what the inherited setters return through
                // getThis.
                this.additionalAuthorizationCodeAccessTokenRequestParameters = additionalAuthorizationCodeAccessTokenRequestParameters;
                return this;
            }

            public Builder setAdditionalRefreshTokenAccessTokenRequestParameters(ListMultimap<String, String> additionalRefreshTokenAccessTokenRequestParameters) {
                this.additionalRefreshTokenAccessTokenRequestParameters = additionalRefreshTokenAccessTokenRequestParameters;
                return this;
            }

            @Override
            Interactive build(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                              Exchanges.Store exchangesStore,
                              LoggerEx log,
                              LongSupplier ticker,
                              ExecutorService executorService,
                              ScheduledExecutorService scheduledExecutorService,
                              OAuth2Scope scope,
                              Long defaultAccessTokenExpirationSeconds,
                              Long refreshBeforeExpirationSeconds) {

                // The multimaps are passed as set, possibly null; the constructor wraps them.
                return new Interactive(
                        clientSupplier,
                        exchangesStore,
                        log,
                        ticker,
                        executorService,
                        scheduledExecutorService,
                        scope,
                        defaultAccessTokenExpirationSeconds,
                        refreshBeforeExpirationSeconds,
                        additionalAuthorizationCodeAccessTokenRequestParameters,
                        additionalRefreshTokenAccessTokenRequestParameters
                );
            }

            @Override
            LoggerEx createDefaultLog() {
                // Logger name used when setLog was not called.
                return LoggerEx.newBuilder().build("gateway.OAuth2TokenLifecycle.Interactive");
            }

        }

        public static Builder builder() {
            // Each call returns a new builder holding only the base defaults.
            return new Builder();
        }

    }

    /**
     * Lifecycle with no user step: every request, planned or forced, is a client-credentials
     * request built with the configured scope.
     */
    public static class NonInteractive extends OAuth2TokenLifecycle {

        private final ListMultimap<String, String> additionalClientCredentialsAccessTokenRequestParameters;

        private NonInteractive(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                               Exchanges.Store exchangesStore,
                               LoggerEx log,
                               LongSupplier ticker,
                               ExecutorService executorService,
                               ScheduledExecutorService scheduledExecutorService,
                               OAuth2Scope scope,
                               Long defaultAccessTokenExpirationSeconds,
                               Long refreshBeforeExpirationSeconds,
                               ListMultimap<String, String> additionalClientCredentialsAccessTokenRequestParameters) {
            super(
                    clientSupplier,
                    exchangesStore,
                    log,
                    ticker,
                    executorService,
                    scheduledExecutorService,
                    scope,
                    defaultAccessTokenExpirationSeconds,
                    refreshBeforeExpirationSeconds
            );

            // Same unmodifiable wrapping as the interactive parameters; null stays null.
            this.additionalClientCredentialsAccessTokenRequestParameters = Optional
                    .ofNullable(additionalClientCredentialsAccessTokenRequestParameters)
                    .map(Multimaps::unmodifiableListMultimap)
                    .orElse(null);
        }

        private OAuth2AccessTokenRequest.ClientCredentials newClientCredentialsRequest() {
            // Built fresh for each request, with the scope or null when none was set.
            OAuth2Scope scope = getScope().orElse(null);

            return OAuth2AccessTokenRequest.ClientCredentials.builder()
                    .setScope(scope)
                    .setAdditionalParameters(additionalClientCredentialsAccessTokenRequestParameters)
                    .build();
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public Interactive getAsInteractive() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        @Override
        public NonInteractive getAsNonInteractive() {
            return this;
        }

        @Override
        GetDelayedAccessTokenRequestResult getDelayedAccessTokenRequest(InternalState.Context stateContext) {
            // A request can always be built here, so this lifecycle is unschedulable only when its
            // token has no known expiry.
            return getDelayedAccessTokenRequest(stateContext, this::newClientCredentialsRequest);
        }

        @Override
        public void refresh() {
            // Works even before any token was obtained, unlike the interactive refresh, but still
            // requires a running state.
            OAuth2AccessTokenRequest.ClientCredentials accessTokenRequest = newClientCredentialsRequest();
            refresh(accessTokenRequest);
        }

        /**
         * Adds the client-credentials parameters on top of the shared settings.
         */
        public static class Builder extends OAuth2TokenLifecycle.Builder<NonInteractive, NonInteractive.Builder> {

            private ListMultimap<String, String> additionalClientCredentialsAccessTokenRequestParameters;

            private Builder() {
            }

            @Override
            Builder doGetThis() {
                return this;
            }

            public Builder setAdditionalClientCredentialsAccessTokenRequestParameters(ListMultimap<String, String> additionalClientCredentialsAccessTokenRequestParameters) {
                this.additionalClientCredentialsAccessTokenRequestParameters = additionalClientCredentialsAccessTokenRequestParameters;
                return this;
            }

            @Override
            NonInteractive build(FragileSupplier<OAuth2Client, Exception> clientSupplier,
                                 Exchanges.Store exchangesStore,
                                 LoggerEx log,
                                 LongSupplier ticker,
                                 ExecutorService executorService,
                                 ScheduledExecutorService scheduledExecutorService,
                                 OAuth2Scope scope,
                                 Long defaultAccessTokenExpirationSeconds,
                                 Long refreshBeforeExpirationSeconds) {

                return new NonInteractive(
                        clientSupplier,
                        exchangesStore,
                        log,
                        ticker,
                        executorService,
                        scheduledExecutorService,
                        scope,
                        defaultAccessTokenExpirationSeconds,
                        refreshBeforeExpirationSeconds,
                        additionalClientCredentialsAccessTokenRequestParameters
                );
            }

            @Override
            LoggerEx createDefaultLog() {
                // Logger name used when setLog was not called.
                return LoggerEx.newBuilder().build("gateway.OAuth2TokenLifecycle.NonInteractive");
            }

        }

        public static Builder builder() {
            // Each call returns a new builder holding only the base defaults.
            return new Builder();
        }

    }

}
