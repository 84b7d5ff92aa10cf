/*
 * Leases the one license named in the gateway configuration and reports that license's details to
 * the rest of the licensing system. The outer strategy reacts to configuration changes under a
 * lock. It starts, keeps, replaces or shuts down a single inner lifecycle, then fires a change
 * event when the reported details differ. Each lifecycle holds its lease state in an atomic
 * reference and sends activation requests through the protocol context it implements. It stores
 * signed successful responses in the data directory and reschedules its own checks. Timers run on
 * the gateway's scheduled executor, but each check's work is handed to the general executor.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.WellKnownErrorCode;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jose4j.jwk.PublicJsonWebKey;

/**
 * An activation strategy that leases a single configured license from an activation service.
 * <p>
 * On startup, a cached activation response is read from disk, if present, and used as the initial state. After that,
 * an activation request is sent whenever no check time is known or the response's next check time has passed. Each
 * successful response is cached on disk, and the next check is scheduled for the time given in
 * {@link ActivationResponse#getNextCheck()}, or after {@link #BACKOFF_DURATION} if there is none. Checks are never
 * scheduled sooner than {@link #BACKOFF_DURATION} after the last activation attempt. A failed activation that is not a
 * terminal error leaves a still valid active state in place.
 */
public class LeasedActivationStrategy extends AbstractActivationStrategy implements LeasedActivationConfigContext {
    /**
     * Used in two ways: as the delay when a state has no next check, and as the minimum spacing
     * after the last activation attempt, measured in ticker nanoseconds (one minute is
     * 60,000,000,000 ns).
     */
    final static Duration BACKOFF_DURATION = Duration.ofMinutes(1);

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    /**
     * We need to ensure we don't have more than one config change handler running at a time. Also, we need
     * to ensure that when {@link #onConfigChange()} stops running, {@link #getLicenseDetails()} returns the new
     * state of things. So, we use a lock.
     */
    private final Lock configChangeLock = new ReentrantLock();

    /**
     * The wall clock is compared with the server's exp and next-check times, while the ticker is
     * read as a nanosecond counter and is used only to space activation attempts.
     */
    private final Clock clock;
    private final LongSupplier ticker;
    private final GatewayContext gatewayContext;
    private final Gson gson;
    private final Random rng;
    private final Path pathToLeasedActivationDataDir;
    private final LeasedActivation leasedActivation;
    /**
     * Authority key shared by every lifecycle, unlike the per-license activation token, which
     * comes from the configuration and can change at runtime.
     */
    private final PublicJsonWebKey authorityVerificationKey;
    /**
     * Holds at most one lifecycle; it is null before startup, after shutdown, and whenever the
     * configuration does not name exactly one license. onConfigChange writes it under
     * configChangeLock, but readers such as getLicenseDetails read it without the lock.
     */
    private final AtomicReference<LeasedActivationLifecycle> leasedActivationLifecycle = new AtomicReference<>();

    /**
     * Instances are created only through Builder, which rejects any null dependency before calling
     * this.
     */
    private LeasedActivationStrategy(Clock clock,
                                     LongSupplier ticker,
                                     GatewayContext gatewayContext,
                                     Gson gson,
                                     Random rng,
                                     Path pathToLeasedActivationDataDir,
                                     LeasedActivation leasedActivation,
                                     PublicJsonWebKey authorityVerificationKey) {
        this.clock = clock;
        this.ticker = ticker;
        this.gatewayContext = gatewayContext;
        this.gson = gson;
        this.rng = rng;
        this.pathToLeasedActivationDataDir = pathToLeasedActivationDataDir;
        this.leasedActivation = leasedActivation;
        this.authorityVerificationKey = authorityVerificationKey;
    }

    @Override
    public LoggerEx getLog() {
        return this.log;
    }

    @Override
    public Gson getGson() {
        return this.gson;
    }

    @Override
    public Path getPathToDataDir() {
        return this.pathToLeasedActivationDataDir;
    }

    /**
     * The new config is stored first, then the change is applied on the executor, so when this
     * returns the running lifecycle may still reflect the previous config.
     */
    @Override
    public void setConfig(@Nullable LeasedActivationStrategyConfig config) throws Exception {
        LeasedActivationConfigContext.super.setConfig(config);
        // the config change is handled asynchronously to this `setConfig` method,
        // as a critical section guarded by the config change lock
        gatewayContext.getExecutorService().execute(this::onConfigChange);
    }

    /**
     * Tracks one license key, starting in Pending state. It answers the protocol context's
     * questions mostly by delegating to the outer strategy's fields, so all lifecycles share one
     * clock, random source, logger and data directory.
     */
    private class LeasedActivationLifecycle extends AbstractLifecycle implements LeasedActivationProtocolContext {
        private final String licenseKey;
        /**
         * Atomic because onConfigChange can swap the token while a check reads it on another
         * thread.
         */
        private final AtomicReference<PublicJsonWebKey> authKey = new AtomicReference<>();

        /**
         * Server nonce from the last accepted response, held for one use by the next request.
         */
        private final AtomicReference<String> serverNonce = new AtomicReference<>();
        /**
         * Ticker reading taken at the start of the latest activation attempt, whether or not it
         * succeeded; it stays 0 until the first attempt.
         */
        private final AtomicLong lastActivation = new AtomicLong();
        /**
         * Future of the pending delayed check; onShutdown cancels whatever future is stored here.
         */
        private final AtomicReference<ScheduledFuture<?>> scheduledCheck = new AtomicReference<>();
        private final AtomicReference<LicenseLeaseState> state;

        private LeasedActivationLifecycle(String licenseKey, PublicJsonWebKey authKey) {
            this.licenseKey = licenseKey;
            this.state = new AtomicReference<>(LicenseLeaseState.pending(licenseKey));
            this.authKey.set(authKey);
        }

        /**
         * Used when the license key stays the same but the activation token changes; the new token
         * only takes effect on the next request that calls getAuthKey.
         */
        private void setAuthKey(PublicJsonWebKey authKey) {
            this.authKey.set(authKey);
        }

        @Override
        public String getLicenseKey() {
            return this.licenseKey;
        }

        @Override
        public PublicJsonWebKey getAuthKey() {
            return this.authKey.get();
        }

        @Override
        public PublicJsonWebKey getAuthorityVerificationKey() {
            return LeasedActivationStrategy.this.authorityVerificationKey;
        }

        @Override
        public Random getRandom() {
            return LeasedActivationStrategy.this.rng;
        }

        @Override
        public LoggerEx getLog() {
            return LeasedActivationStrategy.this.log;
        }

        @Override
        public Gson getGson() {
            return LeasedActivationStrategy.this.gson;
        }

        @Override
        public LeasedActivation getLeasedActivation() {
            return LeasedActivationStrategy.this.leasedActivation;
        }

        /**
         * Pending states and states built from an error response carry no sid, so this is empty
         * until a response with a sid has been recorded.
         */
        @Override
        public Optional<String> getSid() {
            return this.state.get().getSid();
        }

        @Override
        public Clock getClock() {
            return LeasedActivationStrategy.this.clock;
        }

        /**
         * A telemetry failure is logged and replaced by an empty object, so it does not stop the
         * activation request from going out.
         */
        @Override
        public JsonObject getSystemDetails() {
            try {
                return gatewayContext.getTelemetryManager().getTelemetryData();
            } catch (Exception ex) {
                getLog().warn("Error gathering telemetry.", ex);
            }

            return new JsonObject();
        }

        @Override
        public Path getPathToDataDir() {
            return LeasedActivationStrategy.this.pathToLeasedActivationDataDir;
        }

        @Override
        public String getServerNonce() throws Exception {
            // getAndSet(null) makes a stored nonce single-use; with none stored, the interface's
            // default supplies one.
            String serverNonce = this.serverNonce.getAndSet(null);
            if (serverNonce == null) {
                serverNonce = LeasedActivationProtocolContext.super.getServerNonce();
            }
            return serverNonce;
        }

        /**
         * Make an activate request. Errors encountered during the request are logged and captured in the returned
         * license lease state.
         *
         * @return the lease state representing the activate
         */
        private LicenseLeaseState sendActivate() {
            // Generated before the request so the response can be checked against it by
            // validateClientNonce.
            String expectedClientNonce = generateNonce();

            final SignedEnvelope signedActivationResponseWrapper;
            final ActivationResponse.Wrapper activationResponseWrapper;
            try {
                // Recorded before the request so that failed attempts also count toward the
                // backoff in scheduleNextCheck.
                lastActivation.set(ticker.getAsLong());
                signedActivationResponseWrapper = doActivate(expectedClientNonce);
                activationResponseWrapper = getActivationResponseWrapper(signedActivationResponseWrapper);
            } catch (NonceErrorException e) {
                // Failure at the nonce step: its error response becomes the inactive state, so its
                // code can still be mapped to a WellKnownErrorCode and judged terminal in
                // activate.
                NonceResponse.Wrapper nonceResponseWrapper = e.getNonceResponseWrapper();
                ErrorResponse errorResponse = nonceResponseWrapper.getErrorResponse();
                log.errorf("Received error when trying to get server nonce. Request ID: '%s', Code: '%d', Message: '%s'",
                        nonceResponseWrapper.getRequestId(),
                        errorResponse.getCode(),
                        errorResponse.getMessage());
                return LicenseLeaseState.inactive(this.licenseKey, errorResponse);
            } catch (Exception e) {
                log.error("Unable to activate", e);
                return LicenseLeaseState.inactive(this.licenseKey, e);
            }

            // a successful response with a matching client nonce is cached on disk before its contents are validated
            if (activationResponseWrapper.isSuccess()) {
                ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();

                try {
                    // On a nonce mismatch the response is neither cached nor its server nonce
                    // kept.
                    validateClientNonce(activationResponse, expectedClientNonce);
                } catch (Exception e) {
                    log.error("Unable to activate", e);
                    return LicenseLeaseState.inactive(this.licenseKey, e);
                }

                // Stored so the next request uses this nonce instead of obtaining a new one.
                this.serverNonce.set(activationResponse.getServerNonce());
                // Written before validation, so the cache can hold a response that later fails
                // validation; onStartup validates cached responses again for that reason.
                writeCachedActivationResponse(signedActivationResponseWrapper);

                try {
                    validateActivationResponse(activationResponse);
                    return LicenseLeaseState.active(this.licenseKey, activationResponse);
                } catch (Exception e) {
                    log.error("Activation response is invalid", e);
                    // Keeps the response's sid, exp and next-check time even though it is invalid,
                    // so the next check still follows the server's schedule instead of the
                    // one-minute backoff.
                    return LicenseLeaseState.inactive(this.licenseKey, activationResponse, e);
                }
            } else {
                // else, if we have an error response, we log it
                ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
                log.errorf("Received error when trying to activate. Request ID: '%s', Code: '%d', Message: '%s'",
                        activationResponseWrapper.getRequestId(),
                        errorResponse.getCode(),
                        errorResponse.getMessage());
                // The error code is mapped to a WellKnownErrorCode when it is known, so a terminal
                // code can replace even a valid lease.
                return LicenseLeaseState.inactive(this.licenseKey, errorResponse);
            }
        }

        /**
         * Send an activation request and update the state of this license from its result. Errors encountered
         * during activation are logged and captured in the new state.
         * <p>
         * If the new state is not active and its error is not terminal, the old state is kept as long as it is still
         * valid. The next check is scheduled based on the new state in every case.
         *
         * @return true if the license details changed.
         */
        private boolean activate() {
            // Example: the old state is active with exp at 12:00 and it is now 11:59. A network
            // exception gives an inactive state with no code, so the old state is kept and false
            // is returned. The next check is still scheduled from the new state, which has no
            // next-check time, so it runs after the one-minute backoff.
            LicenseLeaseState oldState = this.state.get();
            LicenseLeaseState newState = sendActivate();

            final boolean newStateInactive = newState.getStatus() != LicenseLeaseState.Status.Active;
            final boolean oldStateStillValid = oldState.isStillValid(getClock(), getPermissibleClockSkew());
            // Only states built from an error response have a code; exceptions and invalid
            // responses leave this false.
            final boolean newStateIsTerminalError = newState.getErrorCode()
                    .map(WellKnownErrorCode::isTerminalError)
                    .orElse(false);

            try {
                if (newStateInactive && !newStateIsTerminalError && oldStateStillValid) {
                    return false;
                }

                // Reached when the new state is active, carries a terminal code, or the old state
                // is no longer valid.
                this.state.set(newState);

                // getDetails returns an empty list when details are null, so a move between two
                // inactive states counts as no change.
                return !Objects.equals(oldState.getDetails(), newState.getDetails()); // null-safe equality
            } finally {
                // the next check is scheduled from the new state, even when the old state was kept
                scheduleNextCheck(newState);
            }
        }

        /**
         * fireChange is false only from onStartup: onConfigChange, which starts the lifecycle,
         * compares the details before and after and fires one event itself.
         */
        private void doCheck(boolean fireChange) {
            // Checks queued or scheduled before shutdown do nothing once the lifecycle is no
            // longer running.
            if (!isRunning()) {
                return;
            }

            final boolean licensesChanged;

            LicenseLeaseState state = this.state.get();

            // Pending states and states built from an error response have no next-check time, so
            // they activate right away.
            if (state.getNextCheck().isEmpty()) {
                log.debug("Not currently activated. Attempting to activate now.");
                licensesChanged = activate();
            } else {

                Clock clock = getClock();
                Instant now = Instant.now(clock);
                Instant nextCheck = state.getNextCheck().get().toInstant();

                log.debugf("Currently session is activated. Current time is '%s'. Next check is due at '%s'.", now, nextCheck);

                // Example: now 10:00:00 and next check 10:05:00 gives a five-minute delay with no
                // request; scheduleNextCheck can lengthen it if the backoff has longer to run.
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

            if (fireChange && licensesChanged) {
                LeasedActivationStrategy.this.fireChange();
            }
        }

        private void doCheck() {
            doCheck(true);
        }

        /**
         * Scheduled callbacks land here and only hand off doCheck to the general executor; the
         * running check is tested both here and in doCheck.
         */
        private void check() {
            // we want to run the check asynchronously, because we can't be handling
            // all the complicated request handling on ticker/scheduler threads
            if (isRunning()) {
                gatewayContext.getExecutorService().execute(this::doCheck);
            }
        }

        /**
         * A next-check time already in the past gives a negative duration, which the backoff
         * maximum in the Duration overload raises to zero or to the remaining backoff.
         */
        private void scheduleNextCheck(LicenseLeaseState state) {
            Duration durationUntilNextCheck = state.getNextCheck()
                    .map(nextCheck -> Duration.between(Instant.now(getClock()), nextCheck.toInstant()))
                    .orElse(BACKOFF_DURATION);
            scheduleNextCheck(durationUntilNextCheck);
        }

        private void scheduleNextCheck(Duration delay) {
            long backoffNanos = BACKOFF_DURATION.toNanos();
            long timeSinceLastActivation = ticker.getAsLong() - lastActivation.get();
            // Example: the last attempt was 20 s ago, so 60 s minus 20 s leaves 40 s of backoff;
            // with a requested 5 s delay the final delay is 40 s, or 40,000 ms.
            long remainingBackoff = Math.max(0L, backoffNanos - timeSinceLastActivation);

            long delayNanos = delay.toNanos();
            long finalDelayNanos = Math.max(remainingBackoff, delayNanos);
            // toMillis truncates, so any delay below 1,000,000 ns becomes 0 ms and runs
            // immediately instead of being scheduled.
            long finalDelayMillis = Duration.ofNanos(finalDelayNanos).toMillis();

            // a delay under one millisecond is due now, or already past, so check right away
            if (finalDelayMillis < 1) {
                log.debug("Next check scheduled now");
                check();
            } else {
                log.debugf("Next check scheduled in %d ms", finalDelayMillis);
                ScheduledFuture<?> scheduledFuture = gatewayContext.getScheduledExecutorService()
                        .schedule((Runnable) this::check, // without cast, this expression contains an ambiguity that's easier to deal with by making explicit
                                finalDelayMillis,
                                TimeUnit.MILLISECONDS);
                this.scheduledCheck.set(scheduledFuture);
            }
        }

        @Override
        protected void onStartup() {
            // Restores the last cached lease before the first check, so a valid lease whose next
            // check is still ahead only reschedules and sends no request. No server nonce is
            // restored from the cache.
            Optional<SignedEnvelope> optCachedActivationResponse = readCachedActivationResponse();
            if (optCachedActivationResponse.isPresent()) {
                log.debug("Processing existing cached activation response from disk");
                SignedEnvelope signedActivationResponseWrapper = optCachedActivationResponse.get();

                ActivationResponse.Wrapper activationResponseWrapper;
                try {
                    activationResponseWrapper = getActivationResponseWrapper(signedActivationResponseWrapper);
                } catch (Exception e) {
                    // An unreadable cache is ignored at debug level; the state stays Pending, so
                    // doCheck activates immediately.
                    log.debug("Unable to get cached activation response wrapper", e);
                    activationResponseWrapper = null;
                }

                if (activationResponseWrapper != null) {
                    if (activationResponseWrapper.isSuccess()) {
                        ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();
                        try {
                            // No client nonce check here, since no request was made for a cached
                            // response; an invalid one leaves the state Pending.
                            validateActivationResponse(activationResponse);
                            this.state.set(LicenseLeaseState.active(this.licenseKey, activationResponse));
                        } catch (Exception e) {
                            log.debug("Cached activation response is invalid", e);
                        }
                    } else {
                        ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
                        log.debugf("Cached activation response has an error. Request ID: '%s', Code: '%d', Message: '%s'",
                                activationResponseWrapper.getRequestId(),
                                errorResponse.getCode(),
                                errorResponse.getMessage());
                        // A cached error gives an inactive state with no next-check time, so the
                        // doCheck below activates immediately.
                        this.state.set(LicenseLeaseState.inactive(this.licenseKey, errorResponse));
                    }
                }
            }

            this.doCheck(false);
        }

        @Override
        protected void onShutdown() {
            // getAndSet(null) ensures a second shutdown finds nothing to cancel; cancel(false)
            // lets a check that is already running finish.
            ScheduledFuture<?> scheduledFuture = this.scheduledCheck.getAndSet(null);
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
        }

        /**
         * Empty for every state except those built from a response that carried license details.
         */
        private Collection<LicenseDetails> getLicenseDetails() {
            return this.state.get().getDetails();
        }
    }

    /**
     * Three outcomes: start a lifecycle when none exists, keep it or replace it depending on
     * whether the key changed, or drop it when the config is absent or names zero or several
     * licenses. Example: a config with two licenses shuts down any lifecycle and deletes the
     * cache, so nothing is leased.
     */
    private void onConfigChange() {
        final Collection<LicenseDetails> oldLicenses;
        final Collection<LicenseDetails> newLicenses;

        this.configChangeLock.lock();
        try {

            // Read under the lock, so the before-and-after comparison covers exactly this change.
            oldLicenses = getLicenseDetails();

            Optional<LeasedActivationStrategyConfig> optConfig = getConfig();

            if (optConfig.isPresent() && optConfig.get().getLicenses().size() == 1) {
                LeasedActivationStrategyConfig.LeasedLicenseConfig config = optConfig.get().getLicenses().get(0);

                String newLicenseKey = config.getLicenseKey();
                PublicJsonWebKey newAuthKey = config.getActivationToken();

                LeasedActivationLifecycle leasedActivationLifecycle = this.leasedActivationLifecycle.get();
                if (leasedActivationLifecycle == null) {
                    leasedActivationLifecycle = new LeasedActivationLifecycle(newLicenseKey, newAuthKey);
                    leasedActivationLifecycle.startup();
                    this.leasedActivationLifecycle.set(leasedActivationLifecycle);
                } else {
                    String oldLicenseKey = leasedActivationLifecycle.licenseKey;
                    // The same key keeps the lifecycle and its lease state; only the token is
                    // replaced, and no request is sent now.
                    if (StringUtils.equals(oldLicenseKey, newLicenseKey)) {
                        leasedActivationLifecycle.setAuthKey(newAuthKey);
                    } else {
                        leasedActivationLifecycle.shutdown();
                        // Deleted before the new lifecycle starts, so its onStartup cannot load
                        // the previous license's cached response.
                        deleteCachedActivationResponse();
                        leasedActivationLifecycle = new LeasedActivationLifecycle(newLicenseKey, newAuthKey);
                        leasedActivationLifecycle.startup();
                        this.leasedActivationLifecycle.set(leasedActivationLifecycle);
                    }
                }
            } else {
                LeasedActivationLifecycle leasedActivationLifecycle = this.leasedActivationLifecycle.getAndSet(null);
                if (leasedActivationLifecycle != null) {
                    leasedActivationLifecycle.shutdown();
                }
                deleteCachedActivationResponse();
            }

            newLicenses = getLicenseDetails();
        } finally {
            this.configChangeLock.unlock();
        }

        // Fired after unlocking and only when the detail collections differ; for example, a token
        // change for the same key leaves the details equal and fires nothing.
        if (!Objects.equals(oldLicenses, newLicenses)) {
            fireChange();
        }
    }

    @Override
    protected void onStartup() {
        // Runs the config change on the caller's thread, unlike setConfig, which hands it to the
        // executor.
        onConfigChange();
    }

    @Override
    protected void onShutdown() {
        // The cached response is kept on disk here, so a later startup with the same config can
        // restore the lease from it.
        LeasedActivationLifecycle leasedActivationLifecycle = this.leasedActivationLifecycle.getAndSet(null);
        if (leasedActivationLifecycle != null) {
            leasedActivationLifecycle.shutdown();
        }
    }

    /**
     * @return a collection of the {@link LicenseLeaseState}s of all leased licenses configured.
     */
    public Collection<LicenseLeaseState> getLeasedLicenseStates() {
        // Keyed by normalized key: every configured license first gets a Pending entry, then the
        // lifecycle's real state replaces the entry for its key. Example: a configured "abcd-1234"
        // and a lifecycle key "ABCD1234" both normalize to "ABCD-1234", giving one entry.
        Map<String, LicenseLeaseState> states = new HashMap<>();

        getConfig().ifPresent(config ->
                config.getLicenses()
                        .forEach(licenseConfig -> {
                            String key = normalizeKeyLenient(licenseConfig.getLicenseKey());
                            states.put(key, LicenseLeaseState.pending(key));
                        }));

        LeasedActivationLifecycle lifecycle = leasedActivationLifecycle.get();
        if (lifecycle != null) {
            String key = normalizeKeyLenient(lifecycle.licenseKey);
            states.put(key, lifecycle.state.get());
        }

        return states.values();
    }

    /**
     * Normalize a key enough that we can match it against other configured keys.
     *
     * @param key the key to normalize.
     * @return a normalized key, or the key unchanged if it does not have the expected form.
     */
    private static String normalizeKeyLenient(String key) throws IllegalArgumentException {
        // Example: " ab-cd12-34 " is stripped to "ab-cd12-34", the dashes are removed and it is
        // upper-cased to "ABCD1234"; that has 8 alphanumeric characters, so "ABCD-1234" is
        // returned. A key of any other length comes back exactly as given, not upper-cased.
        String stripped = StringUtils.remove(StringUtils.strip(key), '-').toUpperCase();
        if (stripped.length() != 8) {
            return key;
        }
        if (!StringUtils.isAlphanumeric(stripped)) {
            return key;
        }
        return String.format("%s-%s", stripped.substring(0, 4), stripped.substring(4, 8));
    }

    public Collection<LicenseDetails> getLicenseDetails() {
        // Optional.of wraps the atomic reference itself; the empty case comes from get() returning
        // null when no lifecycle exists, which yields an empty list.
        return Optional.of(leasedActivationLifecycle)
                .map(AtomicReference::get)
                .map(LeasedActivationLifecycle::getLicenseDetails)
                .orElseGet(Collections::emptyList);
    }

    /**
     * An immutable snapshot of one lease, built only through the factories below, which set the
     * status and say which of the optional fields are filled.
     */
    public static class LicenseLeaseState {

        public enum Status {
            Pending,
            Inactive,
            Active
        }

        final String licenseKey;
        final Status status;
        /**
         * Built from the response's Long values through new Date(long), so those values are read
         * as epoch milliseconds; both stay null when no value was given.
         */
        final Date exp;
        final Date nextCheck;
        final String sid;
        final String problem;
        final WellKnownErrorCode errorCode;
        final Collection<LicenseDetails> details;

        LicenseLeaseState(String licenseKey,
                          Status status,
                          String problem,
                          WellKnownErrorCode errorCode,
                          Collection<LicenseDetails> details,
                          String sid,
                          Long exp,
                          Long nextCheck) {
            this.licenseKey = licenseKey;
            this.status = status;
            this.problem = problem;
            this.errorCode = errorCode;
            this.details = details;
            this.sid = sid;
            this.exp = exp == null ? null : new Date(exp);
            this.nextCheck = nextCheck == null ? null : new Date(nextCheck);
        }

        static LicenseLeaseState pending(String licenseKey) {
            return new LicenseLeaseState(licenseKey, Status.Pending, null, null, null, null, null, null);
        }

        static LicenseLeaseState inactive(String licenseKey, String problem) {
            return new LicenseLeaseState(licenseKey, Status.Inactive, problem, null, null, null, null, null);
        }

        static LicenseLeaseState inactive(String licenseKey, Exception problem) {
            // Uses the exception's toString when its message is null or empty, so the problem text
            // is never left blank.
            return inactive(licenseKey, StringUtils.defaultIfEmpty(problem.getMessage(), problem.toString()));
        }

        static LicenseLeaseState inactive(String licenseKey, ErrorResponse error) {
            // Example: message "Unknown key" with code 7 gives "Unknown key (code=7)"; an
            // unrecognized code leaves errorCode null, so it counts as not terminal.
            String problem = String.format("%s (code=%d)", error.getMessage(), error.getCode());
            WellKnownErrorCode errorCode = WellKnownErrorCode.fromOrdinal(error.getCode()).orElse(null);
            return new LicenseLeaseState(licenseKey, Status.Inactive, problem, errorCode, null, null, null, null);
        }

        static LicenseLeaseState active(String licenseKey, ActivationResponse response) {
            return new LicenseLeaseState(licenseKey,
                    Status.Active,
                    null,
                    null,
                    response.getLicenseDetails(),
                    response.getSid(),
                    response.getExp(),
                    response.getNextCheck());
        }

        /**
         * Inactive, but keeps the response's timing so scheduling still follows the server's
         * next-check time.
         */
        static LicenseLeaseState inactive(String licenseKey, ActivationResponse response, Exception invalidIssue) {
            return new LicenseLeaseState(licenseKey,
                    Status.Inactive,
                    invalidIssue.getMessage(),
                    null,
                    null,
                    response.getSid(),
                    response.getExp(),
                    response.getNextCheck());
        }

        /**
         * Example: exp 12:00:00 with 30 s of permissible skew stays valid until 12:00:30, so at
         * 12:00:20 this returns true.
         */
        public boolean isStillValid(Clock clock, Duration permissibleClockSkew) {
            if (status != Status.Active || this.exp == null) {
                // a state without an expiration time is not considered valid, even if it is active
                return false;
            }
            Instant now = Instant.now(clock);
            Instant exp = this.exp.toInstant().plus(permissibleClockSkew);
            return now.isBefore(exp);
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
            return Optional.ofNullable(details).orElse(Collections.emptyList());
        }

        public Optional<String> getProblem() {
            return Optional.ofNullable(problem);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LicenseLeaseState)) return false;
            LicenseLeaseState that = (LicenseLeaseState) o;
            // All eight fields take part, including details, so two states differing only in
            // timing are unequal.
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


    public static Builder builder() {
        return new Builder();
    }


    /**
     * Every setter is required; build throws NullPointerException naming the first missing
     * dependency, checked in the order the setters appear.
     */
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

        public LeasedActivationStrategy build() {
            Objects.requireNonNull(clock, "clock must be set");
            Objects.requireNonNull(ticker, "ticker must be set");
            Objects.requireNonNull(gatewayContext, "gatewayContext must be set");
            Objects.requireNonNull(gson, "gson must be set");
            Objects.requireNonNull(random, "random must be set");
            Objects.requireNonNull(pathToDataDir, "pathToDataDir must be set");
            Objects.requireNonNull(leasedActivation, "leasedActivation must be set");
            Objects.requireNonNull(authorityVerificationKey, "authorityVerificationKey must be set");

            return new LeasedActivationStrategy(
                    clock,
                    ticker,
                    gatewayContext,
                    gson,
                    random,
                    pathToDataDir,
                    leasedActivation,
                    authorityVerificationKey);
        }
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        // Appends nothing when no lifecycle exists or its state carries no details.
        getLicenseDetails().forEach(builder::appendDetails);
    }
}
