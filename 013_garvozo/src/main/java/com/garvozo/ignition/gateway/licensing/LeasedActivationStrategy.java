/*
 * Keeps one lease lifecycle per configured license key. Each lifecycle activates against the
 * leased activation service, stores the resulting state and reschedules its own next check.
 * Configuration arrives through setConfig, from environment variables at startup, or through
 * replaceLeasedActivation, and each of these is followed by onConfigChange. Under
 * configChangeLock, onConfigChange starts lifecycles for new keys, updates the activation token of
 * existing ones and shuts down removed ones. It fires a change event when the combined license
 * details differ. Each lifecycle caches its last signed activation response on disk and restores
 * it at startup, and lease states are exposed as health checks, entities, telemetry and system
 * tags refreshed once per second.
 */
package com.garvozo.ignition.gateway.licensing;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.WellKnownErrorCode;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Activation strategy that owns a map of per-key lifecycles plus a status tag manager, and acts as
 * the configuration context that persists and reads LeasedActivationStrategyConfig.
 */
@SuppressWarnings("UnstableApiUsage")
public class LeasedActivationStrategy extends AbstractActivationStrategy implements LeasedActivationConfigContext {

    /**
     * Compared against the runtime class name of the current LeasedActivation to decide the
     * useEamController flag; when that flag is set, lifecycles skip their startup check and only
     * schedule.
     */
    public static final String EAM_AGENT_LEASED_ACTIVATION_CLS =
        "com.garvozo.eam.gateway.module.agent.AgentLeasedActivation";
    /**
     * Minimum spacing between activation attempts, measured with the ticker, and also the retry
     * delay used when a state carries no next-check time.
     */
    static final Duration BACKOFF_DURATION = Duration.ofMinutes(1);
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property is
     * present and equals "true" ignoring case, and it controls whether onStartup registers the
     * session-terminating shutdown hook.
     */
    static final boolean TERMINATE_SESSIONS_ON_SHUTDOWN =
        Boolean.getBoolean("ignition.license.leased-activation-terminate-sessions-on-shutdown");

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    /**
     * Serializes onConfigChange against the shutdown step of recreateLeasedSessions, so lifecycles
     * are not started and stopped for the same key at the same moment.
     */
    private final Lock configChangeLock = new ReentrantLock();

    private final Clock clock;
    /**
     * Monotonic nanosecond source compared against each lifecycle's lastActivation to enforce
     * BACKOFF_DURATION; it is kept separate from the clock, which is used for wall-clock expiry
     * and next-check times.
     */
    private final LongSupplier ticker;
    private final GatewayContext gatewayContext;
    private final Gson gson;
    private final Random rng;
    private final Path pathToLeasedActivationDataDir;
    /**
     * Not final because replaceLeasedActivation swaps the implementation at runtime; lifecycles
     * read this field on every request rather than holding their own copy.
     */
    private LeasedActivation leasedActivation;
    private final PublicJsonWebKey authorityVerificationKey;
    private final EnvironmentVariable licenseKeyEnv;
    private final EnvironmentVariable activationTokenEnv;
    /**
     * Keyed by the license key exactly as written in the config, so lookups here are
     * case-sensitive even though the stale-lifecycle filter in onConfigChange compares keys
     * ignoring case.
     */
    private final ConcurrentMap<String, LeasedActivationLifecycle> leasedActivationLifecycles =
        new ConcurrentHashMap<>();
    /**
     * Publishes per-key tags under Licenses/<key>/; keys are added and removed alongside entries
     * in leasedActivationLifecycles.
     */
    private final LeasedActivationStatusTagManager statusTagManager = new LeasedActivationStatusTagManager();

    private LeasedActivationStrategy(
        Clock clock,
        LongSupplier ticker,
        GatewayContext gatewayContext,
        Gson gson,
        Random rng,
        Path pathToLeasedActivationDataDir,
        LeasedActivation leasedActivation,
        PublicJsonWebKey authorityVerificationKey
    ) {
        this.clock = clock;
        this.ticker = ticker;
        this.gatewayContext = gatewayContext;
        this.gson = gson;
        this.rng = rng;
        this.pathToLeasedActivationDataDir = pathToLeasedActivationDataDir;
        this.leasedActivation = leasedActivation;
        this.authorityVerificationKey = authorityVerificationKey;
        // Both variables are consulted only by processEnvironmentVariables, and only when both are
        // present is a config built from them.
        licenseKeyEnv = EnvironmentVariable.newEnvVar("IGNITION_LICENSE_KEY").build();
        activationTokenEnv = EnvironmentVariable.newEnvVar("IGNITION_ACTIVATION_TOKEN").build();

    }

    @Override
    public LoggerEx getLog() {
        return log;
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    @Override
    public Path getPathToDataDir() {
        return pathToLeasedActivationDataDir;
    }

    /**
     * Before the config is persisted, the useEamController flag is stamped from the current
     * implementation's class name, so a config saved from elsewhere cannot carry a stale flag; a
     * null config skips this and is passed through.
     */
    @Override
    public void setConfig(@Nullable LeasedActivationStrategyConfig config) throws Exception {

        // check to see if this is EAM-based implementation. Set the useEamController field if it is.
        if (config != null) {
            boolean useEamController = EAM_AGENT_LEASED_ACTIVATION_CLS.equals(leasedActivation.getClass().getName());
            config.setUseEamController(useEamController);
        }

        // Persists through the interface default; onConfigChange then runs on an executor thread,
        // so the caller returns before lifecycles are started or stopped.
        LeasedActivationConfigContext.super.setConfig(config);

        // Queue up an onConfigChange() on an executor thread
        gatewayContext.getExecutorService().execute(this::onConfigChange);
    }

    /**
     * Terminates the lease session of one running lifecycle and returns the server's wrapper. A
     * key with no lifecycle yields an Error with code -1 and no request id, and the lookup is
     * exact-case against the map keys.
     */
    public SessionTerminationResponse.Wrapper terminateSession(String licenseKey) {
        LeasedActivationLifecycle leasedActivationLifecycle = leasedActivationLifecycles.getOrDefault(
            licenseKey,
            null
        );
        if (leasedActivationLifecycle != null) {
            return leasedActivationLifecycle.terminateSession();
        }

        String errorMessage = String.format(
            "Leased Activation Lifecycle not available for key '%s', unable to terminate session",
            licenseKey
        );
        log.error(errorMessage);
        // Locally generated errors use negative codes: -1 for no lifecycle, -2 for not running, -3
        // for no session, -4 for a request failure and -5 for a client nonce mismatch.
        return SessionTerminationResponse.Wrapper.Error.of(null, new ErrorResponse(-1, errorMessage));
    }

    /**
     * Lifecycle for managing a single leased activation.
     */
    private class LeasedActivationLifecycle extends AbstractLifecycle implements LeasedActivationProtocolContext {
        private final String licenseKey;
        /**
         * Held atomically because onConfigChange replaces the activation token through setAuthKey
         * while executor threads may be in the middle of a request that reads it.
         */
        private final AtomicReference<PublicJsonWebKey> authKey = new AtomicReference<>();
        /**
         * One-shot holder for the server nonce returned in a successful activation, consumed by
         * the next getServerNonce call.
         */
        private final AtomicReference<String> serverNonce = new AtomicReference<>();
        /**
         * Ticker reading taken at the start of the most recent sendActivate; it starts at 0 and
         * feeds the backoff arithmetic in scheduleNextCheck.
         */
        private final AtomicLong lastActivation = new AtomicLong();
        /**
         * Latest scheduled check, cancelled on shutdown; it is replaced, not cancelled, when a new
         * check is scheduled.
         */
        private final AtomicReference<ScheduledFuture<?>> scheduledCheck = new AtomicReference<>();
        /**
         * Current lease state, replaced wholesale by activate, onStartup, and nowhere else;
         * readers elsewhere (tags, health check, shutdown hook) take snapshots via get().
         */
        private final AtomicReference<LicenseLeaseState> state;
        /**
         * Set only after a successful, nonce-verified session termination; once set, doCheck
         * returns without activating for the rest of this lifecycle's life.
         */
        private final AtomicBoolean terminated = new AtomicBoolean();

        /**
         * New lifecycles start Pending with no next-check time, so the first doCheck goes straight
         * to activation unless onStartup restores a cached response.
         */
        private LeasedActivationLifecycle(String licenseKey, PublicJsonWebKey authKey) {
            this.licenseKey = licenseKey;
            this.state = new AtomicReference<>(LicenseLeaseState.pending(licenseKey));
            this.authKey.set(authKey);
            this.terminated.set(false);
        }

        private void setAuthKey(PublicJsonWebKey authKey) {
            this.authKey.set(authKey);
        }

        @Override
        public String getLicenseKey() {
            return this.licenseKey;
        }

        @Override
        public PublicJsonWebKey getAuthKey() {
            return authKey.get();
        }

        @Override
        public PublicJsonWebKey getAuthorityVerificationKey() {
            return authorityVerificationKey;
        }

        @Override
        public Random getRandom() {
            return rng;
        }

        @Override
        public LoggerEx getLog() {
            return log;
        }

        @Override
        public Gson getGson() {
            return gson;
        }

        @Override
        public LeasedActivation getLeasedActivation() {
            return leasedActivation;
        }

        @Override
        public Optional<String> getSid() {
            // The session id comes from the current state, so it is present for Active states and
            // for Inactive states built from a response that failed validation.
            return state.get().getSid();
        }

        @Override
        public Clock getClock() {
            return clock;
        }

        @Override
        public JsonObject getSystemDetails() {
            try {
                // Telemetry failures are logged and replaced with an empty object, so they do not
                // abort the request that needs the system details.
                return gatewayContext.getTelemetryManager().getTelemetryData();
            } catch (Exception ex) {
                getLog().warn("Error gathering telemetry.", ex);
                return new JsonObject();
            }
        }

        @Override
        public Path getPathToDataDir() {
            return pathToLeasedActivationDataDir;
        }

        /**
         * {@inheritDoc}
         *
         * Note that this method will return any stored server nonce if present for a one-time use. This
         * is to work around a quirk in the protocol, in which an {@code activate} operation
         * reuses the same server nonce as the preceding {@code createNonce} operation.
         */
        @Override
        public String getServerNonce() throws Exception {
            // getAndSet(null) both reads and clears the stored nonce, so a stashed server nonce is
            // handed out at most once.
            String serverNonce = this.serverNonce.getAndSet(null);
            if (serverNonce == null) {
                // Without a stashed nonce, the interface's default method supplies one.
                serverNonce = LeasedActivationProtocolContext.super.getServerNonce();
            }
            return serverNonce;
        }

        /**
         * Refuses to act unless the lifecycle is running (code -2) and the current state holds a
         * session id (code -3); otherwise the request goes out and the implementation's
         * termination hook is notified.
         */
        private SessionTerminationResponse.Wrapper terminateSession() {
            if (!isRunning()) {
                String errorMessage = "Invalid attempt to terminate session while lifecycle not running.";
                log.warn(errorMessage);
                return SessionTerminationResponse.Wrapper.Error.of(
                    null,
                    new ErrorResponse(-2, errorMessage)
                );
            }

            LicenseLeaseState oldState = state.get();
            Optional<String> sid = oldState.getSid();
            if (sid.isEmpty()) {
                String errorMessage = "Invalid attempt to terminate session while not currently activated.";
                log.warn(errorMessage);
                return SessionTerminationResponse.Wrapper.Error.of(
                    null,
                    new ErrorResponse(-3, errorMessage)
                );
            }

            SessionTerminationResponse.Wrapper ret = sendSessionTermination(sid.get());
            // The hook receives the wrapper whether the server reported success or error.
            leasedActivation.onAfterTermination(licenseKey, ret);

            return ret;
        }

        @SuppressWarnings("SameParameterValue")
        private SessionTerminationResponse.Wrapper sendSessionTermination(String sid) {
            String errorMessage = "Unable to terminate session";
            // Generated before sending so the echoed value in the response can be compared with
            // it.
            String expectedClientNonce = generateNonce();
            SignedEnvelope signedSessionTerminationResponseWrapper;
            SessionTerminationResponse.Wrapper sessionTerminationResponseWrapper;
            try {
                signedSessionTerminationResponseWrapper = doSessionTermination(expectedClientNonce, sid);
                sessionTerminationResponseWrapper =
                    getResponseWrapper(signedSessionTerminationResponseWrapper, SessionTerminationResponse.Wrapper.class);
            } catch (LeasedActivationProtocolContext.NonceErrorException e) {
                // Failure while fetching the server nonce: the nonce response's request id and
                // error are passed back so callers see the server's own code.
                NonceResponse.Wrapper nonceResponseWrapper = e.getNonceResponseWrapper();
                ErrorResponse errorResponse = nonceResponseWrapper.getErrorResponse();
                log.errorf(
                    "Received error when trying to get server nonce. Request ID: '%s', Code: '%d', Message: '%s'",
                    nonceResponseWrapper.getRequestId(),
                    errorResponse.getCode(),
                    errorResponse.getMessage()
                );
                return SessionTerminationResponse.Wrapper.Error.of(
                    nonceResponseWrapper.getRequestId(),
                    errorResponse
                );
            } catch (Exception e) {
                // Any other failure, including transport errors or an unreadable envelope, becomes
                // code -4 with the exception message.
                log.error(errorMessage, e);
                return SessionTerminationResponse.Wrapper.Error.of(
                    null,
                    new ErrorResponse(-4, e.getMessage())
                );
            }

            if (sessionTerminationResponseWrapper.isSuccess()) {
                SessionTerminationResponse sessionTerminationResponse = sessionTerminationResponseWrapper
                    .getSuccessResponse();

                try {
                    // A mismatched echoed nonce rejects the response as code -5 and leaves
                    // terminated unset.
                    validateClientNonce(sessionTerminationResponse.getClientNonce(), expectedClientNonce);
                } catch (Exception e) {
                    log.error(errorMessage, e);
                    return SessionTerminationResponse.Wrapper.Error.of(
                        null,
                        new ErrorResponse(-5, e.getMessage())
                    );
                }

                // Only a verified successful termination sets the flag that stops further
                // scheduled checks.
                terminated.set(true);
                return sessionTerminationResponseWrapper;
            }

            // Server-reported errors are logged and returned as received, so the caller can read
            // the server's code and request id.
            ErrorResponse errorResponse = sessionTerminationResponseWrapper.getErrorResponse();
            String requestId = sessionTerminationResponseWrapper.getRequestId();
            log.errorf(
                "Received error when trying to terminate session. Request ID: '%s', Code: '%d', Message: '%s'",
                requestId,
                errorResponse.getCode(),
                errorResponse.getMessage()
            );

            return sessionTerminationResponseWrapper;
        }

        /**
         * Performs one activation round trip and turns the outcome into a new LicenseLeaseState
         * without storing it; activate decides whether the result replaces the current state.
         * Every failure path builds an Inactive state whose error count comes from incErrors.
         */
        private LicenseLeaseState sendActivate() {
            String expectedClientNonce = generateNonce();
            SignedEnvelope signedActivationResponseWrapper;
            ActivationResponse.Wrapper activationResponseWrapper;
            try {
                // Recorded before the request so the one-minute backoff counts from each attempt,
                // including attempts that throw.
                lastActivation.set(ticker.getAsLong());

                signedActivationResponseWrapper = doActivate(expectedClientNonce);
                activationResponseWrapper = getResponseWrapper(
                    signedActivationResponseWrapper,
                    ActivationResponse.Wrapper.class
                );
            } catch (LeasedActivationProtocolContext.NonceErrorException e) {
                NonceResponse.Wrapper nonceResponseWrapper = e.getNonceResponseWrapper();
                ErrorResponse errorResponse = nonceResponseWrapper.getErrorResponse();
                log.errorf(
                    "Received error when trying to get server nonce. Request ID: '%s', Code: '%d', Message: '%s'",
                    nonceResponseWrapper.getRequestId(),
                    errorResponse.getCode(),
                    errorResponse.getMessage()
                );
                // Nonce-fetch failures carry the server's error code, which lets activate
                // recognise terminal errors.
                return LicenseLeaseState.inactive(licenseKey, errorResponse, incErrors());
            } catch (Exception e) {
                log.error("Unable to activate", e);
                return LicenseLeaseState.inactive(licenseKey, e, incErrors());
            }

            if (activationResponseWrapper.isSuccess()) {
                ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();

                try {
                    validateClientNonce(activationResponse.getClientNonce(), expectedClientNonce);
                } catch (Exception e) {
                    log.error("Unable to activate", e);
                    // A client nonce mismatch discards the response completely: no stored nonce,
                    // no cache file.
                    return LicenseLeaseState.inactive(licenseKey, e, incErrors());
                }

                // Stashed so the next request can reuse this server nonce, through the one-shot
                // getServerNonce.
                serverNonce.set(activationResponse.getServerNonce());

                // Caching happens after the nonce check but before validateActivationResponse, so
                // a response that later fails validation is still on disk; onStartup revalidates
                // whatever it reads back.
                writeCachedActivationResponse(signedActivationResponseWrapper);

                try {
                    validateActivationResponse(activationResponse);
                    return LicenseLeaseState.active(licenseKey, activationResponse);
                } catch (Exception e) {
                    log.error("Activation response is invalid", e);
                    // An invalid response still yields its sid, expiry and next-check time, so
                    // scheduling follows the server's next check instead of the one-minute
                    // backoff.
                    return LicenseLeaseState.inactive(licenseKey, activationResponse, e, incErrors());
                }
            }

            ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
            log.errorf(
                "Received error when trying to activate. Request ID: '%s', Code: '%d', Message: '%s'",
                activationResponseWrapper.getRequestId(),
                errorResponse.getCode(),
                errorResponse.getMessage()
            );

            // A server error response becomes Inactive with the server's message and code.
            return LicenseLeaseState.inactive(licenseKey, errorResponse, incErrors());
        }

        private long incErrors() {
            LicenseLeaseState state = this.state.get();
            // Counts consecutive failures from the current state. For example, after two failed
            // attempts the stored count is 2, so the next failure gives 3, while any Active state
            // resets the count to 0.
            return state == null ? 1 : state.consecutiveErrors + 1;
        }

        /**
         * Activate the session.
         *
         * @return {@code true} if the stored state was replaced and its license details changed. An inactive
         * non-terminal result keeps the prior state while that state is still valid.
         */
        @SuppressWarnings("UnusedReturnValue")
        private boolean activate() {
            // The old state is read before the request so the keep-or-replace decision compares
            // against what was current when the attempt began.
            LicenseLeaseState oldState = state.get();
            LicenseLeaseState newState = sendActivate();

            boolean newStateInactive = newState.getStatus() != LicenseLeaseState.Status.Active;
            boolean oldStateStillValid = oldState.isStillValid(getClock(), getPermissibleClockSkew());
            // Only well-known codes whose isTerminalError is true count as terminal; an Inactive
            // state from an exception has no code, so it is never terminal.
            boolean newStateIsTerminalError = newState.getErrorCode().map(WellKnownErrorCode::isTerminalError)
                .orElse(false);

            // The implementation hook sees every result, including one that the next step
            // discards.
            leasedActivation.onAfterActivation(newState);

            try {
                // Keeps a still-valid lease through transient failures. For example, an Active
                // state expiring at 10:00, checked at 09:30, followed by a network error leaves
                // the old state in place; a terminal error or an already expired lease replaces
                // it.
                if (newStateInactive && !newStateIsTerminalError && oldStateStillValid) {
                    // When the new state is inactive, we only reset the state if it is a
                    // terminal error or if the old state is no longer valid.
                    return false;
                }

                state.set(newState);
                // Reports a change only when the set of license details differs, so a renewal that
                // extends expiry with identical details returns false.
                return !Objects.equals(oldState.getDetails(), newState.getDetails());
            } finally {
                // Runs in finally on every path. It schedules from the new state, so a discarded
                // failure without a next-check time retries after BACKOFF_DURATION even though the
                // old state is kept.
                scheduleNextCheck(newState);
            }
        }

        /**
         * Check the status of the current session. This will be invoked either on startup or when a scheduled
         * check occurs. If the current session is in active status and is not yet due for a check then this
         * will result in just an update to the next check schedule. Otherwise, an attempt to activate will be made
         * anew and the next check schedule will be further updated.
         * @param fireChange should a license change event be fired
         */
        private void doCheck(boolean fireChange) {
            // Stopped lifecycles ignore checks that were queued or scheduled before shutdown.
            if (!isRunning()) {
                return;
            }

            if (terminated.get()) {
                log.warn("Current session is terminated, skipping scheduled check.");
                return;
            }

            boolean licensesChanged;
            LicenseLeaseState state = this.state.get();
            // No next-check time means no usable response yet, as with Pending or Inactive from an
            // exception or error code, so activation is attempted immediately.
            Optional<Date> localNextCheck = state.getNextCheck();
            if (localNextCheck.isEmpty()) {
                log.debug("Not currently activated. Attempting to activate now.");
                licensesChanged = activate();
            } else {
                Clock clock = getClock();
                Instant now = Instant.now(clock);
                Instant nextCheck = localNextCheck.get().toInstant();

                log.debugf(
                    "Currently session is activated. Current time is '%s'. Next check is due at '%s'.",
                    now,
                    nextCheck
                );

                // Not yet due: only the timer is re-armed for the remaining time, without
                // contacting the service.
                if (now.isBefore(nextCheck)) {
                    Duration durationUntilNextCheck = Duration.between(now, nextCheck);
                    log.debug("Current activation session is not yet due for its next check.");
                    scheduleNextCheck(durationUntilNextCheck);
                    licensesChanged = false;
                } else {
                    log.debug("Current activation session is due for its next check. Attempting to activate now.");
                    licensesChanged = activate();
                }
            }

            // fireChange is false only for the startup check, where onConfigChange compares
            // details before and after and fires the event itself.
            if (fireChange && licensesChanged) {
                LeasedActivationStrategy.this.fireChange();
            }
        }

        private void doCheck() {
            doCheck(true);
        }

        /**
         * Scheduled checks run on the scheduler thread; this hands the actual work to the general
         * executor so a slow request does not occupy the scheduler.
         */
        private void check() {
            if (isRunning()) {
                gatewayContext.getExecutorService().execute(this::doCheck);
            }
        }

        private void scheduleNextCheck(LicenseLeaseState state) {
            // A next-check time in the past gives a negative duration, which the backoff floor in
            // the overload below raises to at least the remaining backoff.
            Duration durationUntilNextCheck = state.getNextCheck()
                .map(nextCheck -> Duration.between(Instant.now(getClock()), nextCheck.toInstant()))
                .orElse(BACKOFF_DURATION);
            scheduleNextCheck(durationUntilNextCheck);
        }

        @SuppressWarnings("UnstableApiUsage")
        private void scheduleNextCheck(Duration delay) {
            // The delay is the larger of the requested delay and what is left of BACKOFF_DURATION
            // since the last attempt. For example, a 10 s request with the last attempt 20 s ago
            // gives max(40 s, 10 s) = 40 s. A 5 min request with the last attempt 2 min ago gives
            // 5 min.
            long backoffNanos = BACKOFF_DURATION.toNanos();
            long timeSinceLastActivation = ticker.getAsLong() - lastActivation.get();
            long remainingBackoff = Math.max(0, backoffNanos - timeSinceLastActivation);
            long delayNanos = delay.toNanos();
            long finalDelayNanos = Math.max(remainingBackoff, delayNanos);
            long finalDelayMillis = Duration.ofNanos(finalDelayNanos).toMillis();
            // Under one millisecond, such as a past due time with no recent attempt, the check is
            // queued immediately instead of through the scheduler.
            if (finalDelayMillis < 1) {
                log.debug("Next check scheduled now");
                check();
            } else {
                log.debugf("Next check scheduled in %d ms", finalDelayMillis);
                ScheduledFuture<?> scheduledFuture = gatewayContext.getScheduledExecutorService().schedule(
                    this::check,
                    finalDelayMillis,
                    TimeUnit.MILLISECONDS
                );
                // Only the latest future is remembered, and that is the one onShutdown cancels.
                scheduledCheck.set(scheduledFuture);
            }
        }

        @SuppressWarnings("ConstantValue")
        @Override
        protected void onStartup() {
            // Restores the last cached activation response for this key before contacting the
            // service. A cached success that passes validation becomes Active, and a cached error
            // becomes Inactive with its code. An unreadable file is ignored and the state stays
            // Pending.
            Optional<SignedEnvelope> optCachedActivationResponse = readCachedActivationResponse();
            if (optCachedActivationResponse.isPresent()) {
                log.debug("Processing existing cached activation response from disk");
                SignedEnvelope signedActivationResponseWrapper = optCachedActivationResponse.get();
                ActivationResponse.Wrapper activationResponseWrapper;
                try {
                    activationResponseWrapper = getResponseWrapper(
                        signedActivationResponseWrapper,
                        ActivationResponse.Wrapper.class
                    );
                } catch (Exception e) {
                    log.debug("Unable to get cached activation response wrapper", e);
                    activationResponseWrapper = null;
                }
                if (activationResponseWrapper != null) {
                    if (activationResponseWrapper.isSuccess()) {
                        ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();

                        try {
                            // Only a response accepted by validateActivationResponse becomes the
                            // restored state; rejected ones are logged at debug and leave the
                            // state Pending.
                            validateActivationResponse(activationResponse);
                            state.set(LicenseLeaseState.active(licenseKey, activationResponse));
                        } catch (Exception e) {
                            log.debug("Cached activation response is invalid", e);
                        }
                    } else {
                        ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
                        log.debugf(
                            "Cached activation response has an error. Request ID: '%s', Code: '%d', Message: '%s'",
                            activationResponseWrapper.getRequestId(),
                            errorResponse.getCode(),
                            errorResponse.getMessage()
                        );
                        // A cached error keeps its error code, so a terminal error from the last
                        // run is still seen as terminal by the next activate.
                        state.set(LicenseLeaseState.inactive(licenseKey, errorResponse, incErrors()));
                    }
                }
            }

            // EXIT EARLY
            boolean useEamController = getConfig().map(config -> config.useEamController()).orElse(false);
            // Under the useEamController flag, the lifecycle does no startup check and no health
            // check registration, but still arms the timer from whatever state was restored. A
            // Pending state therefore leads to a check after BACKOFF_DURATION, or sooner if no
            // attempt has been made yet.
            if (useEamController) {
                log.debug("Gateway is configured to use EAM to manage leased licensing. Skipping startup check.");

                // still need to do this!
                scheduleNextCheck(state.get());
                return;
            }

            // Runs synchronously on the thread calling startup, which inside onConfigChange still
            // holds configChangeLock, so a network activation here delays other configuration
            // changes.
            doCheck(false);

            // Registered under the same id that getEntities uses, so entity diagnostics resolve to
            // this health check.
            gatewayContext.getHealthCheckRegistry().register(
                getStateMetricId(licenseKey),
                new com.codahale.metrics.health.HealthCheck() {
                    @Override
                    protected Result check() throws Exception {
                        LicenseLeaseState currentState = state.get();
                        // Active reports healthy with the status name; any other state is
                        // unhealthy and includes the problem text when there is one.
                        if (currentState.getStatus() == LicenseLeaseState.Status.Active) {
                            return Result.healthy(currentState.getStatus().toString());
                        } else {
                            return currentState.getProblem()
                                .map(problem -> Result.unhealthy(
                                    "%s: %s",
                                    currentState.getStatus(),
                                    problem
                                ))
                                .orElse(Result.unhealthy(currentState.getStatus().toString()));
                        }
                    }
                }
            );
        }

        @Override
        protected void onShutdown() {
            // Cancels without interrupting a check already running; doCheck's isRunning test stops
            // any check that starts afterward.
            ScheduledFuture<?> scheduledFuture = scheduledCheck.getAndSet(null);
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
            // Unregisters even on the path that never registered, such as the useEamController
            // path.
            gatewayContext.getHealthCheckRegistry().unregister(getStateMetricId(licenseKey));
        }

        private Collection<LicenseDetails> getLicenseDetails() {
            // Empty when the state has no details, since getDetails substitutes an empty list for
            // null.
            return state.get().getDetails();
        }
    }

    /**
     * Shuts down matching lifecycles and deletes each one's cached response, so a key added back
     * later starts without an old lease. Map and tag removal happen after the stream finishes, so
     * the map is not modified while its values are being streamed.
     */
    private void shutdownLifecyclesWithFilter(Predicate<LeasedActivationLifecycle> filterFunction) {
        List<String> lifecyclesToRemove = new ArrayList<>();

        leasedActivationLifecycles.values()
            .stream()
            .filter(filterFunction)
            .forEach(lifecycle -> {
                lifecycle.shutdown();
                deleteCachedActivationResponse(lifecycle.getLicenseKey());
                lifecyclesToRemove.add(lifecycle.getLicenseKey());
            });

        lifecyclesToRemove.forEach(licenseKey -> {
            leasedActivationLifecycles.remove(licenseKey);
            // Runs after the map entry is gone, which lets removeLicense stop the refresh service
            // when the last key disappears.
            statusTagManager.removeLicense(licenseKey);
        });
        log.debugf("Shutdown lifecycles: %s", String.join(", ", lifecyclesToRemove));
    }

    /**
     * Terminates the sessions of the given keys, discards their lifecycles and cache files, then
     * runs onConfigChange so keys still in the config get fresh lifecycles and new activations.
     * All of this runs on the executor, and the method returns immediately.
     */
    public void recreateLeasedSessions(Set<String> leasedLicenseKeys) {
        gatewayContext.getExecutorService().execute(() -> {
            // terminate any existing sessions for the leased session keys
            log.debugf("Terminating leased license sessions for license keys %s", leasedLicenseKeys);
            // Termination runs outside the lock because it involves network calls; keys without a
            // lifecycle only log an error, and the returned wrappers are not inspected.
            leasedLicenseKeys.forEach(this::terminateSession);

            configChangeLock.lock();
            try {
                // reset all existing leasedActivationLifecycles, calling onConfigChange after will create new leased sessions
                shutdownLifecyclesWithFilter(lifecycle ->
                    leasedLicenseKeys.contains(lifecycle.licenseKey)
                );
            } finally {
                configChangeLock.unlock();
            }
            onConfigChange();
        });
    }

    /**
     * Reconciles running lifecycles with the stored config under configChangeLock, then fires a
     * change event if the combined license details differ from before. Startup of a new lifecycle
     * happens inside the lock and may include an activation request.
     */
    private void onConfigChange() {
        Collection<LicenseDetails> oldLicenses;
        Collection<LicenseDetails> newLicenses;
        configChangeLock.lock();
        try {
            oldLicenses = getLicenseDetails();

            // No stored config is handled as an empty one, which takes the else branch and shuts
            // every lifecycle down.
            LeasedActivationStrategyConfig newConfig = getConfig().orElse(new LeasedActivationStrategyConfig(null));
            // Lifecycles whose key matches no configured key, compared ignoring case, are stopped
            // before new ones are started.
            if (!newConfig.getLicenses().isEmpty()) {
                // stop running lifecycles that are not in the new config
                shutdownLifecyclesWithFilter(lifecycle ->
                    newConfig.getLicenses().stream()
                        .map(LeasedActivationStrategyConfig.LeasedLicenseConfig::getLicenseKey)
                        .noneMatch(licenseKey -> licenseKey.equalsIgnoreCase(lifecycle.getLicenseKey()))
                );

                for (LeasedActivationStrategyConfig.LeasedLicenseConfig licenseConfig : newConfig.getLicenses()) {
                    String licenseKey = licenseConfig.getLicenseKey();
                    PublicJsonWebKey authKey = licenseConfig.getActivationToken();
                    // An exact-case lookup, so a configured key differing only in case from a
                    // running one finds no entry and starts a new lifecycle.
                    LeasedActivationLifecycle leasedActivationLifecycle = leasedActivationLifecycles.get(licenseKey);
                    if (leasedActivationLifecycle == null) {
                        log.debugf("Starting lifecycle: %s", licenseKey);
                        leasedActivationLifecycle = new LeasedActivationLifecycle(licenseKey, authKey);
                        // startup runs before put, so the lifecycle is not visible to the tag
                        // manager, telemetry or the shutdown hook until its startup check has
                        // finished.
                        leasedActivationLifecycle.startup();
                        leasedActivationLifecycles.put(licenseKey, leasedActivationLifecycle);
                        // Called after put so maybeStartService sees a non-empty map.
                        statusTagManager.addLicense(licenseKey);
                    } else {
                        log.debugf("Updating lifecycle: %s", licenseKey);
                        // Existing lifecycles keep their state and schedule; the new activation
                        // token takes effect on their next request.
                        leasedActivationLifecycle.setAuthKey(authKey);
                    }
                }
            } else {
                // Objects::nonNull selects every lifecycle.
                shutdownLifecyclesWithFilter(Objects::nonNull);
            }
            newLicenses = getLicenseDetails();
        } finally {
            configChangeLock.unlock();
        }

        // Fired outside the lock so listeners do not run while configChangeLock is held.
        if (!Objects.equals(oldLicenses, newLicenses)) {
            // send the new licenses to the listeners
            fireChange();
        }
    }

    @Override
    protected void onStartup() {
        // The hook is registered only when the system property is set, with the HTTP client's
        // session-termination timeout as its time limit.
        if (TERMINATE_SESSIONS_ON_SHUTDOWN) {
            IgnitionGateway.get()
                .getShutdownManager()
                .addAsyncShutdownHook(new ShutdownHook(), LeasedActivationHttpClient.SESSION_TERMINATION_REQUEST_TIMEOUT);
        }
        // The order matters: migration first, so per-key cache files exist before lifecycles read
        // them; then environment variables, so onConfigChange sees the config they produce.
        migrateOldCachedResponseFile();
        processEnvironmentVariables();
        onConfigChange();
    }

    void setupTags() {
        // Binds the tag manager to the gateway's system tag provider; addLicense and refresh do
        // nothing until that manager exists.
        statusTagManager.start(gatewayContext.getTagManager().getSystemTags());
    }

    /**
     * Async shutdown hook that terminates every lifecycle's session in turn on this thread, and on
     * success removes that key's cached response so the next start does not restore a terminated
     * lease.
     */
    protected class ShutdownHook extends Thread {

        ShutdownHook() {
            super("leased-activation-async-shutdown-hook");
        }

        @Override
        public void run() {
            // terminate sessions for all lifecycles currently active
            leasedActivationLifecycles.values()
                .stream()
                .filter(Objects::nonNull)
                .forEach(lal -> {
                    // Reads each lifecycle's state directly, without the isRunning check that
                    // terminateSession applies.
                    LicenseLeaseState oldState = lal.state.get();
                    Optional<String> sid = oldState.getSid();
                    if (sid.isEmpty()) {
                        log.warn("Invalid attempt to terminate session while not currently activated.");
                        return;
                    }

                    // The key is added to log lines only when debug logging is enabled.
                    String licenseKeyLog = log.isDebugEnabled() ? " for license key " + lal.getLicenseKey() : "";
                    log.debugf("Invoking session termination%s", licenseKeyLog);
                    SessionTerminationResponse.Wrapper response = lal.sendSessionTermination(sid.get());
                    if (response.isSuccess()) {
                        log.infof("Successfully terminated session%s", licenseKeyLog);
                        lal.deleteCachedActivationResponse(lal.getLicenseKey());
                    } else {
                        log.errorf(
                            "Unable to terminate session%s: %s",
                            licenseKeyLog,
                            response.getErrorResponse().getMessage()
                        );
                    }
                });
        }
    }

    @Override
    protected void onShutdown() {
        // Lifecycles are shut down but left in the map, and their cached responses stay on disk
        // for the next start.
        leasedActivationLifecycles.values()
            .stream()
            .filter(Objects::nonNull)
            .forEach(LeasedActivationLifecycle::shutdown);
        // Stops the one-second tag refresh task if it was registered.
        statusTagManager.shutdown();
    }

    @Override
    public void contributeTelemetry(JsonArray licenses) {
        Collection<LicenseLeaseState> licenseLeaseStates = getLeasedLicenseStates();
        licenseLeaseStates.forEach(
            state -> {
                JsonObject object = new JsonObject();
                object.addProperty("licenseKey", state.getLicenseKey());
                object.addProperty("state", state.getStatus().toString());
                state.getErrorCode().ifPresent(
                    code -> object.addProperty("errorCode", code.toString())
                );
                licenses.add(object);
            }
        );
    }

    @Override
    public Stream<Entity> getEntities() {
        return getLeasedLicenseStates().stream().map(state ->
            new EntityBuilder(state.getLicenseKey())
                .diagnostics(gatewayContext, b -> b.healthcheck(
                    "status",
                    getStateMetricId(state.getLicenseKey())
                ))
                .enablement(() -> true)
                .build()
        );
    }

    /**
     * Builds Pending entries for every configured key, then overwrites them with real states from
     * running lifecycles. Both sides use normalized keys, so config key "abcd1234" and lifecycle
     * key "ABCD-1234" collapse to a single "ABCD-1234" entry carrying the real state.
     */
    public Collection<LicenseLeaseState> getLeasedLicenseStates() {
        Map<String, LicenseLeaseState> states = new HashMap<>();

        // Generate pending entries for everything in config
        getConfig().ifPresent(config -> config.getLicenses().forEach(licenseConfig -> {
            String key = normalizeKeyLenient(licenseConfig.getLicenseKey());
            states.put(key, LicenseLeaseState.pending(key));
        }));
        // Override from actual leased states
        leasedActivationLifecycles.entrySet()
            .stream()
            .filter(entry -> entry.getValue() != null)
            .forEach(entry -> {
                LeasedActivationLifecycle lifecycle = entry.getValue();
                String key = normalizeKeyLenient(lifecycle.licenseKey);
                states.put(key, lifecycle.state.get());
            });

        return states.values();
    }

    private static @NonNull String getStateMetricId(String licenseKey) {
        // For example, key "abcd1234" gives "licenses.ABCD-1234.status", while a malformed key
        // passes through unchanged.
        return "licenses." + normalizeKeyLenient(licenseKey) + ".status";
    }

    /**
     * Normalize keys in a lenient way
     *
     * This will normalize well-formed keys, but will pass through other keys, allowing
     * us to e.g. reflect "invalid" states in our UI.
     */
    private static String normalizeKeyLenient(String key) throws IllegalArgumentException {
        // Strips whitespace, removes dashes and upper-cases. " abcd-1234 " becomes "ABCD1234",
        // which has 8 alphanumeric characters and is returned as "ABCD-1234". "ab-cd" strips to
        // length 4 and is returned as the original input, whitespace included.
        String stripped = StringUtils.remove(StringUtils.strip(key), '-').toUpperCase();
        if (stripped.length() != 8) {
            // Unexpected length, just return as-is without special normalization
            return key;
        }
        if (!StringUtils.isAlphanumeric(stripped)) {
            // Unexpected chars, just return as-is without special normalization
            return key;
        }
        return String.format("%s-%s", stripped.substring(0, 4), stripped.substring(4, 8));
    }

    public Collection<LicenseDetails> getLicenseDetails() {
        // Flattens the current details of every lifecycle in the map; inactive and pending
        // lifecycles contribute nothing.
        return Optional.of(leasedActivationLifecycles)
            .map(m -> m.values().stream().map(LeasedActivationLifecycle::getLicenseDetails)
                .flatMap(Collection::stream)
                .toList()
                )
            .orElseGet(Collections::emptyList);
    }

    private void migrateOldCachedResponseFile() {
        // Looks for a single cached response file from an older layout and moves it to the per-key
        // cache path, using the license key recorded inside the envelope.
        Path pathToOldCachedResponse = getPathToDataDir().resolve(".cached-response");
        if (Files.exists(pathToOldCachedResponse)) {
            log.info("Migrating existing cached activation response...");
            try {
                String previousLicenseKey;
                try (BufferedReader br = Files.newBufferedReader(pathToOldCachedResponse, StandardCharsets.UTF_8)) {
                    SignedEnvelope signedActivationResponseWrapper = gson.fromJson(br, SignedEnvelope.class);
                    // An envelope with no license key throws here, and the catch below logs a
                    // warning and leaves the old file in place.
                    previousLicenseKey = signedActivationResponseWrapper.getLicenseKey().orElseThrow();
                }
                // Files.move without options fails if the per-key file already exists; that
                // failure is also only logged.
                Files.move(pathToOldCachedResponse, getPathToCacheFile(previousLicenseKey));
            } catch (Exception e) {
                log.warn("Unable to migrate cached activation response file", e);
            }
        }
    }

    private void processEnvironmentVariables() {
        // Both variables must be present; each holds a comma-separated list, and keys and tokens
        // are paired by position.
        if (licenseKeyEnv.isFoundInEnv() && activationTokenEnv.isFoundInEnv()) {
            String licenseKeyEnvString = licenseKeyEnv.getValue();
            String activationTokenEnvString = activationTokenEnv.getValue();
            List<String> licenseKeys = Arrays.asList(licenseKeyEnvString != null ? licenseKeyEnvString.split(",") : new String[0]);
            List<String> activationTokens = Arrays.asList(activationTokenEnvString != null ? activationTokenEnvString.split(",") : new String[0]);
            // Extra entries on the longer list are dropped. For example, keys "A,B,C" with tokens
            // "t1,t2" give the pairs A→t1 and B→t2, plus a warning.
            int minCount = Integer.min(licenseKeys.size(), activationTokens.size());
            if (licenseKeys.size() != activationTokens.size()) {
                log.warnf(
                    "Mismatched license key (%d) and activation token (%d) count, using minimum count of %d",
                    licenseKeys.size(),
                    activationTokens.size(),
                    minCount
                );
            }
            // Collectors.toMap throws IllegalStateException when the same license key string
            // appears twice; this statement is outside the try below.
            Map<String, String> licenseKeysToActivationTokens = IntStream
                .range(0, minCount)
                .boxed()
                .collect(Collectors.toMap(licenseKeys::get, activationTokens::get));
            try {
                LeasedActivationStrategyConfig newConfig = new LeasedActivationStrategyConfig(
                    licenseKeysToActivationTokens.entrySet().stream()
                        .map(entry ->
                            new LeasedActivationStrategyConfig.LeasedLicenseConfig(
                                entry.getKey().strip(),
                                gson.fromJson(entry.getValue().strip(), PublicJsonWebKey.class)
                            )
                        ).toList()
                );
                LeasedActivationStrategyConfig oldConfig = this.getConfig().orElse(null);
                // An unchanged config is not written again, which relies on
                // LeasedActivationStrategyConfig equality.
                if (oldConfig != null && oldConfig.equals(newConfig)) {
                    log.debug("Leased activation config is unchanged, not writing out new config");
                } else { // we're good to go
                    // Calls the interface default directly instead of this class's setConfig, so
                    // no useEamController flag is stamped and no asynchronous onConfigChange is
                    // queued; onStartup calls onConfigChange right after.
                    LeasedActivationConfigContext.super.setConfig(newConfig);
                }
            } catch (Exception e) {
                log.error("Error occurred persisting leased activation configuration", e);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Clock clock;
        private LongSupplier ticker;
        private GatewayContext gatewayContext;
        private Gson gson;
        private Random random;
        private Path pathToDataDir;
        private LeasedActivation leasedActivation;
        private PublicJsonWebKey authorityVerificationKey;

        private Builder() {
        }

        public Builder setClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public Builder setTicker(LongSupplier ticker) {
            this.ticker = ticker;
            return this;
        }

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder setRandom(Random random) {
            this.random = random;
            return this;
        }

        public Builder setPathToDataDir(Path pathToDataDir) {
            this.pathToDataDir = pathToDataDir;
            return this;
        }

        public Builder setLeasedActivation(LeasedActivation leasedActivation) {
            this.leasedActivation = leasedActivation;
            return this;
        }

        public Builder setAuthorityVerificationKey(PublicJsonWebKey authorityVerificationKey) {
            this.authorityVerificationKey = authorityVerificationKey;
            return this;
        }

        /**
         * Every collaborator except authorityVerificationKey is required; that key may stay null
         * and is passed to lifecycles as is.
         */
        public LeasedActivationStrategy build() {
            Objects.requireNonNull(clock, "clock must be set");
            Objects.requireNonNull(ticker, "ticker must be set");
            Objects.requireNonNull(gatewayContext, "gatewayContext must be set");
            Objects.requireNonNull(gson, "gson must be set");
            Objects.requireNonNull(random, "random must be set");
            Objects.requireNonNull(pathToDataDir, "pathToDataDir must be set");
            Objects.requireNonNull(leasedActivation, "leasedActivation must be set");

            return new LeasedActivationStrategy(
                clock,
                ticker,
                gatewayContext,
                gson,
                random,
                pathToDataDir,
                leasedActivation,
                authorityVerificationKey
            );
        }
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        // Hands every detail from getLicenseDetails to the builder, one call per detail.
        getLicenseDetails().forEach(builder::appendDetails);
    }

    /**
     * Called by implementations of this strategy to replace the implementation of {@link LeasedActivation} used.
     * <p>
     * This a somewhat hacky way for the next-gen licensing strategy to be swapped out based on environmental
     * factors, such as whether the external EAM licensing module is installed.
     *
     * @param replacement   the new implementation to use
     * @param isGatewayStartup  if the gateway is starting up
     */
    protected void replaceLeasedActivation(LeasedActivation replacement, boolean isGatewayStartup) {
        // Logs the outgoing and incoming implementation class names before the swap.
        log.debugf(
            "Leased activation class '%s' has been replaced by class '%s'",
            leasedActivation.getClass().getName(),
            replacement.getClass().getName()
        );
        // Requests already in flight keep the old instance; every later request reads the new one.
        this.leasedActivation = replacement;

        // if we are replacing the leased activation class at runtime then we need to set the boolean
        // for the new leased activation class if it is the EAM-based implementation.
        if (!isGatewayStartup) {
            // At runtime, the stored config is re-stamped with the new implementation's flag and
            // persisted through the interface default. At gateway startup this is skipped, and the
            // flag is set by the next setConfig call.
            getConfig().ifPresent(config -> {
                config.setUseEamController(EAM_AGENT_LEASED_ACTIVATION_CLS.equals(leasedActivation.getClass().getName()));
                try {
                    LeasedActivationConfigContext.super.setConfig(config);
                } catch (Exception e) {
                    log.error("Error occurred persisting leased activation configuration after EAM settings change", e);
                }
            });
        }
        // Reconciles lifecycles immediately; existing lifecycles are not restarted, so the
        // useEamController change only affects lifecycles started afterward.
        this.onConfigChange();
    }

    protected byte[] createNonceForRemote(byte[] bytes) throws LeasedActivationException {
        // These three methods pass raw request bytes to whichever implementation is current and
        // return its raw reply bytes.
        return leasedActivation.createNonce(bytes);
    }

    protected byte[] activateForRemote(byte[] bytes) throws LeasedActivationException {
        return leasedActivation.activate(bytes);
    }

    protected byte[] terminateSessionForRemote(byte[] bytes) throws LeasedActivationException {
        return leasedActivation.terminateSession(bytes);
    }

    /**
     * Return a test string that describes the result of testing the ability of a Leased activation implementation
     * (license proxy) to reach the upstream license server and perform license activation.
     * @return A string indicating the success or fail of a test to see if the leased activation implementation can
     * connect and activate using the upstream license server.
     */
    public String testLeasedLicenseServerConnectivity() {
        try {
            // IOException is turned into a message starting with "Fail."; the result string
            // otherwise comes from the implementation.
            return leasedActivation.testLicenseServerConnectivity();
        } catch (IOException e) {
            return String.format("Fail. IOException thrown: '%s'", e.getMessage());
        }
    }

    /**
     * Immutable snapshot of one key's lease: status, session id, expiry, next-check time, problem
     * text, error code, license details and consecutive error count. Factory methods fix which
     * fields each status fills.
     */
    public static class LicenseLeaseState {
        final String licenseKey;
        final Status status;
        final Date exp;
        final Date nextCheck;
        final String sid;
        final String problem;
        final WellKnownErrorCode errorCode;
        final Collection<LicenseDetails> details;
        /**
         * Not part of equals or hashCode, so states that differ only in their error count compare
         * equal.
         */
        final long consecutiveErrors;

        LicenseLeaseState(
            String licenseKey,
            Status status,
            String problem,
            WellKnownErrorCode errorCode,
            long consecutiveErrors,
            Collection<LicenseDetails> details,
            String sid,
            Long exp,
            Long nextCheck
        ) {
            this.licenseKey = licenseKey;
            this.status = status;
            this.problem = problem;
            this.errorCode = errorCode;
            this.consecutiveErrors = consecutiveErrors;
            this.details = details;
            this.sid = sid;
            // The epoch-millisecond values from the response become Dates, and null stays null.
            this.exp = exp == null ? null : new Date(exp);
            this.nextCheck = nextCheck == null ? null : new Date(nextCheck);
        }

        static LicenseLeaseState pending(String licenseKey) {
            // Pending has no details, session, expiry, next check or errors.
            return new LicenseLeaseState(licenseKey, Status.Pending, null, null, 0, null, null, null, null);
        }

        static LicenseLeaseState inactive(String licenseKey, String problem, long numErrors) {
            return new LicenseLeaseState(
                licenseKey,
                Status.Inactive,
                problem,
                null,
                numErrors,
                null,
                null,
                null,
                null
            );
        }

        static LicenseLeaseState inactive(String licenseKey, Exception problem, long numErrors) {
            // Falls back to toString when the exception message is null or empty, so the problem
            // text is never blank.
            return inactive(licenseKey, StringUtils.defaultIfEmpty(problem.getMessage(), problem.toString()), numErrors);
        }

        static LicenseLeaseState inactive(String licenseKey, ErrorResponse error, long numErrors) {
            // Problem text puts the message first and the numeric code in parentheses, as in
            // "message (code=5)". A code not known to WellKnownErrorCode leaves errorCode null,
            // and such a state is not treated as terminal.
            String problem = String.format("%s (code=%d)", error.getMessage(), error.getCode());
            WellKnownErrorCode errorCode = WellKnownErrorCode.fromOrdinal(error.getCode()).orElse(null);
            return new LicenseLeaseState(
                licenseKey,
                Status.Inactive,
                problem,
                errorCode,
                numErrors,
                null,
                null,
                null,
                null
            );
        }

        static LicenseLeaseState active(String licenseKey, ActivationResponse response) {
            // Active states reset the error count to 0 and take details, session id, expiry and
            // next-check time from the response.
            return new LicenseLeaseState(
                licenseKey,
                Status.Active,
                null,
                null,
                0,
                response.getLicenseDetails(),
                response.getSid(),
                response.getExp(),
                response.getNextCheck()
            );
        }

        static LicenseLeaseState inactive(
            String licenseKey,
            ActivationResponse response,
            Exception invalidIssue,
            long numErrors
        ) {
            // Keeps the response's sid, expiry and next-check time without its details, so
            // scheduling and termination still have what they need.
            return new LicenseLeaseState(
                licenseKey,
                Status.Inactive,
                invalidIssue.getMessage(),
                null,
                numErrors,
                null,
                response.getSid(),
                response.getExp(),
                response.getNextCheck()
            );
        }

        /**
         * Only Active states with an expiry can be valid. Allowed skew extends the expiry: with
         * expiry 10:00 and 2 minutes of skew, 10:01 is valid and 10:03 is not.
         */
        public boolean isStillValid(Clock clock, Duration permissibleClockSkew) {
            if (status == Status.Active && this.exp != null) {
                Instant now = Instant.now(clock);
                Instant exp = this.exp.toInstant().plus(permissibleClockSkew);
                return now.isBefore(exp);
            } else {
                return false;
            }
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public Status getStatus() {
            return status;
        }

        public Optional<WellKnownErrorCode> getErrorCode() {
            return Optional.ofNullable(errorCode);
        }

        public Optional<String> getSid() {
            return Optional.ofNullable(sid);
        }

        public Optional<Date> getNextCheck() {
            return Optional.ofNullable(nextCheck);
        }

        public Optional<Date> getExp() {
            return Optional.ofNullable(exp);
        }

        public Collection<LicenseDetails> getDetails() {
            // Returns an empty list instead of null, so callers can flatten or compare details
            // without null checks.
            return Optional.ofNullable(details).orElse(Collections.emptyList());
        }

        public Optional<String> getProblem() {
            return Optional.ofNullable(problem);
        }

        public enum Status {
            Pending,
            Inactive,
            Active
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LicenseLeaseState that)) return false;
            return Objects.equals(licenseKey, that.licenseKey) &&
                Objects.equals(status, that.status) &&
                Objects.equals(exp, that.exp) &&
                Objects.equals(nextCheck, that.nextCheck) &&
                Objects.equals(sid, that.sid) &&
                Objects.equals(problem, that.problem) &&
                Objects.equals(errorCode, that.errorCode) &&
                Objects.equals(details, that.details);
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseKey, status, exp, nextCheck, sid, problem, errorCode, details);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("licenseKey", licenseKey)
                .append("status", status)
                .append("exp", exp)
                .append("nextCheck", nextCheck)
                .append("sid", sid)
                .append("problem", problem)
                .append("errorCode", errorCode)
                .append("details", details)
                .toString();
        }
    }

    /**
     * Publishes each lifecycle's state as system tags under Licenses/<key>/ and refreshes them
     * once per second while at least one lifecycle exists.
     */
    private class LeasedActivationStatusTagManager extends AbstractGWSubStatusTagManager {
        /**
         * Removing BASE removes the whole folder of tags for one key.
         */
        private static final String BASE = "Licenses/%s/";
        private static final String STATUS = "Licenses/%s/Status";
        private static final String NEXT_CHECK = "Licenses/%s/NextCheck";
        private static final String EXPIRATION = "Licenses/%s/Expiration";
        private static final String EXPIRES_IN_SECONDS = "Licenses/%s/ExpiresInSeconds";
        private static final String CONSECUTIVE_ERROR_COUNT = "Licenses/%s/ConsecutiveErrorCount";
        private static final String ERROR_CODE = "Licenses/%s/ErrorCode";
        private static final String PROBLEM = "Licenses/%s/Problem";

        /**
         * Tracks whether the refresh task is registered, so registration and unregistration each
         * happen once.
         */
        private boolean serviceRunning;

        @Override
        protected void setupTags() {
            // Creates tags for lifecycles that existed before the manager started; later ones are
            // added by onConfigChange.
            leasedActivationLifecycles.keySet().forEach(this::addLicense);
        }

        @Override
        public void refresh() {
            // mgr() is null until start has run, so refresh does nothing before then.
            if (mgr() != null) {
                leasedActivationLifecycles.forEach((licenseKey, lifecycle) -> {
                    LicenseLeaseState state = lifecycle.state.get();
                    val(STATUS.formatted(licenseKey), state.status.toString());
                    val(NEXT_CHECK.formatted(licenseKey), state.nextCheck);
                    val(EXPIRATION.formatted(licenseKey), state.exp);
                    val(
                        EXPIRES_IN_SECONDS.formatted(licenseKey),
                        state.exp == null ? null : (state.exp.getTime() - System.currentTimeMillis()) / 1000
                    );
                    val(CONSECUTIVE_ERROR_COUNT.formatted(licenseKey), state.consecutiveErrors);
                    // Published as the enum ordinal, or null when there is no well-known code.
                    val(ERROR_CODE.formatted(licenseKey), state.errorCode == null ? null : state.errorCode.ordinal());
                    val(PROBLEM.formatted(licenseKey), state.problem);
                });
            }
        }

        void addLicense(String licenseKey) {
            if (mgr() != null) {
                // Defines the seven per-key tags with their data types, then starts the refresh
                // task if it is not running.
                cfg(STATUS.formatted(licenseKey), DataType.String);
                cfg(NEXT_CHECK.formatted(licenseKey), DataType.DateTime);
                cfg(EXPIRATION.formatted(licenseKey), DataType.DateTime);
                cfg(EXPIRES_IN_SECONDS.formatted(licenseKey), DataType.Int8);
                cfg(CONSECUTIVE_ERROR_COUNT.formatted(licenseKey), DataType.Int8);
                cfg(ERROR_CODE.formatted(licenseKey), DataType.Int4);
                cfg(PROBLEM.formatted(licenseKey), DataType.String);

                maybeStartService();
            }
        }

        void removeLicense(String licenseKey) {
            if (mgr() != null) {
                mgr().removeTag(BASE.formatted(licenseKey));
                // Stops the refresh task only once no lifecycles remain.
                if (leasedActivationLifecycles.isEmpty()) {
                    maybeStopService();
                }
            }
        }

        @Override
        public void shutdown() {
            maybeStopService();
        }

        private void maybeStartService() {
            // Registers this manager with the execution manager to run refresh every second; it
            // needs a non-empty map and a bound tag manager.
            if (!serviceRunning && !leasedActivationLifecycles.isEmpty() && mgr() != null) {
                log.trace("Starting LeasedActivationTagRefresh service");
                gatewayContext.getExecutionManager().register(
                    "gateway",
                    "license-leased-tag-refresh",
                    this,
                    1,
                    TimeUnit.SECONDS
                );
                serviceRunning = true;
            }
        }

        private void maybeStopService() {
            if (serviceRunning) {
                log.trace("Stopping LeasedActivationTagRefresh service");
                // Unregisters using the same owner and name used when the task was registered.
                gatewayContext.getExecutionManager().unRegister("gateway", "license-leased-tag-refresh");
                serviceRunning = false;
            }
        }
    }

}
