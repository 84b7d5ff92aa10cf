/*
 * Coalesces Exchanges submissions, each tagged with a sequence number, into background saves to
 * the Exchanges Store, keeping only the highest-sequence pair pending. startup must run once
 * before submit does anything, and submit is dropped outside Running states. submit records the
 * pair in pending and, from an idle state, moves to Queueing and calls queue, which hands
 * update(Queued) to the executor; that update saves whatever is pending and re-queues itself if a
 * newer pair arrived meanwhile. Threads coordinate only through compare-and-exchange on the state
 * reference, and shutdown saves the latest pending pair on its own thread when the background path
 * has not.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A helper class for accumulating {@linkplain com.garvozo.ignition.gateway.auth.oauth2.OAuth2TokenLifecycle.Exchanges Exchanges}.
 *
 * <p>Submitted Exchanges are saved to the Exchanges Store on the executor; only the Exchanges with the
 * highest sequence number that are pending at the time of an update are saved.
 */
class OAuth2ExchangesAccumulator {

    /**
     * Current lifecycle state; it changes only through transition, whose identity comparison means
     * a successful exchange proves no other thread replaced the state since it was read.
     */
    private final AtomicReference<State> state = new AtomicReference<>(new State.New(this));
    /**
     * Highest-sequence pair submitted so far, or null before the first submit; it is never reset,
     * and comparisons against it use reference identity, so a different reference means a newer
     * pair arrived.
     */
    private final AtomicReference<Pair<OAuth2TokenLifecycle.Exchanges, Long>> pending = new AtomicReference<>(null);
    /**
     * Holds the pair most recently saved successfully to the Exchanges Store.
     */
    private final AtomicReference<Pair<OAuth2TokenLifecycle.Exchanges, Long>> saved = new AtomicReference<>(null);

    private final LoggerEx log;
    private final ExecutorService executorService;
    private final OAuth2TokenLifecycle.Exchanges.Store exchangesStore;

    OAuth2ExchangesAccumulator(
        LoggerEx log,
        ExecutorService executorService,
        OAuth2TokenLifecycle.Exchanges.Store exchangesStore
    ) {

        this.log = Objects.requireNonNull(log, "log cannot be null");
        this.executorService = Objects.requireNonNull(executorService, "executorService cannot be null");
        this.exchangesStore = Objects.requireNonNull(exchangesStore, "exchangesStore cannot be null");

    }

    OAuth2TokenLifecycle.Exchanges.Store getExchangesStore() {
        return this.exchangesStore;
    }

    /**
     * compareAndExchange returns the witness value, so anything other than the expected object
     * means the swap did not happen, and the actual state goes into the exception; callers that
     * expect races catch it to retry or abort.
     */
    private void transition(State expectedState, State targetState) {
        State previousState = this.state.compareAndExchange(expectedState, targetState);
        if (previousState == expectedState) {
            this.log.debugf("Successfully transitioned from '%s' to '%s'", expectedState, targetState);
        } else {
            throw new IllegalStateException(
                String.format(
                    "Unable to transition from '%s' to '%s': state is '%s'",
                    expectedState,
                    targetState,
                    previousState
                )
            );
        }
    }

    /**
     * A second call, or two racing calls, throws because the state is no longer New or the losing
     * exchange fails.
     */
    void startup() {

        State firstState = this.state.get();
        if (!firstState.isNew()) {
            throw new IllegalStateException(String.format("Unable to startup: state is '%s'", firstState));
        }

        State.New newState = firstState.getAsNew();

        State.Starting starting = newState.toStarting();
        this.transition(firstState, starting);

        State.Started started = starting.toStarted();
        this.transition(starting, started);

    }

    /**
     * Returns false instead of throwing so shutdown() can re-read the state and retry after a
     * concurrent move such as Queued to Updating.
     */
    private boolean transitionToStopping(State.Running running, State.Stopping stopping) {
        try {
            this.transition(running, stopping);
            return true;
        } catch (IllegalStateException e) {
            this.log.debug("Retrying shutdown", e);
            return false;
        }
    }

    /**
     * Saves on the calling thread; saved is set only after save returns, so a throwing store
     * leaves saved at the previous pair and the exception reaches the caller.
     */
    private void update(Pair<OAuth2TokenLifecycle.Exchanges, Long> pendingValue) {
        OAuth2TokenLifecycle.Exchanges exchanges = pendingValue.getLeft();
        this.exchangesStore.save(exchanges);
        this.saved.set(pendingValue);
    }

    /**
     * Runs once the state is Stopping, so update tasks fail their next transition and submit
     * returns early; what remains here is saving whatever the background path did not.
     */
    void shutdown(State.Running running, State.Stopping stopping) {

        // An update was mid-save when shutdown won the race: wait for its result and save pending
        // only if a newer pair replaced the one it saved; a failed save, timeout or interrupt
        // yields empty and no save is attempted here.
        if (running.isUpdating()) {

            State.Updating updating = running.getAsUpdating();

            updating.getUpdatedValue().ifPresent(updatedValue -> {
                Pair<OAuth2TokenLifecycle.Exchanges, Long> latestPending =
                    this.pending.get();
                if (latestPending != updatedValue) {
                    this.update(latestPending);
                }
            });

        } else if (!running.isIdle() || this.pending.get() != this.saved.get()) {

            // Reached for Queueing or Queued, or for an idle state whose pending pair differs from
            // saved, such as Updated after a failed save; Started with nothing submitted has both
            // null and skips saving.
            if (running.isQueued()) {
                State.Queued queued = running.getAsQueued();
                // Cancelling without interrupting is enough: even if the task still runs, its
                // Queued to Updating exchange fails against Stopping, so this thread does the
                // save.
                queued.cancel();
            }

            // Non-null here, since Queueing and Queued are only reached after submit set pending,
            // and an idle state only gets here when pending differs from a null-or-older saved.
            Pair<OAuth2TokenLifecycle.Exchanges, Long> pendingValue =
                this.pending.get();
            this.update(pendingValue);

        }

        // If the save above throws, this line is never reached and the state stays at Stopping.
        State.Stopped stopped = stopping.toStopped();
        this.transition(stopping, stopped);

    }

    /**
     * Throws when not Running, which covers a call before startup and a repeated call; the loop
     * re-reads the state whenever another thread changed it between the read and the exchange.
     */
    void shutdown() {

        State.Running running;
        State.Stopping stopping;

        while (true) {

            State currentState = this.state.get();
            if (!currentState.isRunning()) {
                throw new IllegalStateException(String.format("Unable to shut down: state is '%s'", currentState));
            }

            running = currentState.getAsRunning();
            stopping = running.toStopping();

            if (this.transitionToStopping(running, stopping)) {
                break;
            }

        }

        this.shutdown(running, stopping);

    }

    /**
     * Executor task body queued by queue: claims the Queued state, saves the latest pending pair,
     * completes the future shutdown may wait on, then either rests in Updated or queues another
     * round.
     */
    private void update(State.Queued queued) {

        State.Updating updating = queued.toUpdating();
        try {
            // Fails only when shutdown moved the state to Stopping first; shutdown then saves
            // pending itself.
            this.transition(queued, updating);
        } catch (IllegalStateException e) {
            log.debug("Aborted update", e);
            return;
        }

        // Read after claiming Updating, so every pair submitted before this read is included;
        // later submits see Updating and rely on the re-check below.
        Pair<OAuth2TokenLifecycle.Exchanges, Long> pendingValue =
            this.pending.get();
        try {
            this.update(pendingValue);
            // The future is completed before the Updated transition, so a shutdown blocked in
            // getUpdatedValue is released even though this thread's next exchange then fails
            // against Stopping.
            updating.completableFuture.complete(pendingValue);
        } catch (Throwable t) {
            this.log.warn("Failed to save Exchanges", t);
            updating.completableFuture.completeExceptionally(t);
        }

        State.Updated updated = updating.toUpdated();
        try {
            this.transition(updating, updated);
        } catch (IllegalStateException e) {
            log.debug("Aborted update", e);
            return;
        }

        // A submit that changed pending before this read is caught here; one that changes it later
        // finds Updated idle and queues by itself. Example: this round saved seq 3 while seq 4
        // arrived, the references differ, and a new round is queued.
        Pair<OAuth2TokenLifecycle.Exchanges, Long> newPendingValue =
            this.pending.get();
        if (pendingValue == newPendingValue) {
            // There was no update since our initial retrieval
            return;
        }

        // A concurrent submit may also be moving Updated to Queueing; the loser here just stops,
        // because the winner queues.
        State.Queueing queueing = updated.toQueueing();
        try {
            this.transition(updated, queueing);
        } catch (IllegalStateException e) {
            log.debug("Queueing aborted", e);
            return;
        }

        this.queue(queueing);

    }

    /**
     * Queued needs the executor's Future while the task needs the Queued object, so the task only
     * attaches update to futureQueuedState, which is completed with queued after the install
     * attempt; update therefore never runs before Queued is installed or the install has failed.
     */
    private void queue(State.Queueing queueing) {

        CompletableFuture<State.Queued> futureQueuedState = new CompletableFuture<>();
        Future<?> future =
            this.executorService.submit(() -> futureQueuedState.thenAccept(this::update));
        State.Queued queued = queueing.toQueued(future);

        try {
            this.transition(queueing, queued);
        } catch (IllegalStateException e) {
            log.debug("Cancelling queued update task", e);
            queued.cancel();
        } finally {
            // Completed in every case, on the executor; after a failed install, update's Queued to
            // Updating exchange fails and it returns without saving.
            futureQueuedState.completeAsync(() -> queued, this.executorService);
        }

    }

    /**
     * Used by submit; false sends submit around its loop to re-read the state.
     */
    private boolean transitionToUpdating(State fromState, State toState) {
        try {
            this.transition(fromState, toState);
            return true;
        } catch (IllegalStateException e) {
            this.log.debug("Retrying update", e);
            return false;
        }
    }

    /**
     * Keeps the pair with the strictly larger sequence number and treats null as absent, so ties
     * keep the current pair. Example: current seq 7 with new seq 7 returns current and submit sees
     * a different reference and returns; new seq 8 returns the new pair.
     */
    private static Pair<OAuth2TokenLifecycle.Exchanges, Long> accumulate(
        Pair<OAuth2TokenLifecycle.Exchanges, Long> currentValue,
        Pair<OAuth2TokenLifecycle.Exchanges, Long> newValue
    ) {
        if (currentValue == null) {
            return newValue;
        } else if (newValue == null) {
            return currentValue;
        } else {
            long currentSeq = currentValue.getRight();
            long newSeq = newValue.getRight();
            if (newSeq > currentSeq) {
                return newValue;
            } else {
                return currentValue;
            }
        }
    }

    /**
     * Returns at once when not Running, so pairs submitted before startup or once shutdown has
     * begun are dropped.
     */
    void submit(OAuth2TokenLifecycle.Exchanges exchanges, long seq) {

        Pair<OAuth2TokenLifecycle.Exchanges, Long> newValue = Pair.of(exchanges, seq);

        State fromState, toState;

        while (true) {

            fromState = this.state.get();
            if (!fromState.isRunning()) {
                return;
            }

            // Repeated on each pass; once newValue is pending, accumulating it again returns the
            // same reference, so a retry continues rather than returning.
            Pair<OAuth2TokenLifecycle.Exchanges, Long> pendingValue = this.pending.accumulateAndGet(
                newValue,
                OAuth2ExchangesAccumulator::accumulate
            );
            if (pendingValue != newValue) {
                // Newer Exchanges are already pending,
                // nothing more to do
                return;
            }

            // From an idle state, claim Queueing so only this thread queues a task. Otherwise a
            // task is queued or saving, and exchanging the state with itself only confirms it did
            // not change; if Updating became Updated meanwhile, the retry sees idle and queues.
            if (fromState.isIdle()) {
                State.Idle idle = fromState.getAsIdle();
                toState = idle.toQueueing();
            } else {
                toState = fromState;
            }

            if (this.transitionToUpdating(fromState, toState)) {
                break;
            }

        }

        // Queue only when this call made the idle-to-Queueing move; when the state was already
        // Queueing, the thread that created it queues.
        if (toState.isQueueing() && !fromState.isQueueing()) {
            State.Queueing queueing = toState.getAsQueueing();
            this.queue(queueing);
        }

    }

    // State Machine
    // The Accumulator has multiple states:
    //
    // New: The Accumulator has been constructed but not started
    // Starting: The Accumulator is in the process of starting
    // Started: The Accumulator was started with no pending Exchanges to update
    // Queueing: The Accumulator has accumulated Exchanges and is preparing an update task but no task to perform the
    //           update has been queued yet
    // Queued: The Accumulator has accumulated Exchanges and a queued task is scheduled to perform the update
    // Updating: The Accumulator is saving its accumulated Exchanges to the Store
    // Updated: The Accumulator has finished an update; newer pending Exchanges may still need to be queued
    // Stopping: The Accumulator is in the process of stopping
    // Stopped: The Accumulator was stopped
    //
    // Started and Updated are Idle states; every state from Started to Updated is a Running state.
    //
    // The following describes the state transitions for the Accumulator:
    //
    // New --(startup)--> Starting --(startup)--> Started
    // Idle --(submit)--> Queueing
    // Queueing --(queue)--> Queued
    // Queued --(execute)--> Updating
    // Updating --(execute)--> Updated
    // Updated --(newer Exchanges pending)--> Queueing
    // Running --(shutdown)--> Stopping --(shutdown)--> Stopped
    //
    // On shutdown, an Updating Accumulator waits for the running update and then saves any newer pending Exchanges;
    // a Queued Accumulator cancels its task; Queueing and Queued Accumulators save the pending Exchanges.
    abstract static class State {

        /**
         * Lets the factory methods build successors for the same accumulator and gives Updating
         * access to its logger.
         */
        final OAuth2ExchangesAccumulator accumulator;

        State(OAuth2ExchangesAccumulator accumulator) {
            this.accumulator = Objects.requireNonNull(accumulator, "accumulator cannot be null");
        }

        @Override
        public String toString() {
            // Includes the identity hash so log messages tell apart successive instances of one
            // state class, which matters because transitions compare instances.
            return "State{" + this.getClass().getSimpleName() + '@' + Integer.toHexString(this.hashCode()) + '}';
        }

        static class New extends State {

            New(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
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
                return new Starting(this.accumulator);
            }

        }

        static class Starting extends State {

            Starting(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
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
                return new Started(this.accumulator);
            }

        }

        /**
         * Only Running states can move to Stopping, which is how shutdown rejects New, Starting
         * and states already stopping or stopped.
         */
        abstract static class Running extends State {

            Running(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isRunning() {
                return true;
            }

            @Override
            Running getAsRunning() {
                return this;
            }

            Stopping toStopping() {
                return new Stopping(this.accumulator);
            }

        }

        abstract static class Idle extends Running {

            Idle(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isIdle() {
                return true;
            }

            @Override
            Idle getAsIdle() {
                return this;
            }

            /**
             * Each call builds a fresh Queueing, so a submit and an update re-check racing from
             * the same Updated state carry distinct targets and only one exchange wins.
             */
            Queueing toQueueing() {
                return new Queueing(this.accumulator);
            }

        }

        static class Started extends Idle {

            Started(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isStarted() {
                return true;
            }

            @Override
            Started getAsStarted() {
                return this;
            }

        }

        static class Queueing extends Running {

            Queueing(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isQueueing() {
                return true;
            }

            @Override
            Queueing getAsQueueing() {
                return this;
            }

            Queued toQueued(Future<?> future) {
                return new Queued(this.accumulator, future);
            }

        }

        static class Queued extends Running {

            /**
             * Executor handle, used only to cancel the task when shutdown finds this state or when
             * installing it fails.
             */
            private final Future<?> future;

            Queued(OAuth2ExchangesAccumulator accumulator, Future<?> future) {
                super(accumulator);
                this.future = Objects.requireNonNull(future, "future cannot be null");
            }

            @Override
            boolean isQueued() {
                return true;
            }

            @Override
            Queued getAsQueued() {
                return this;
            }

            void cancel() {
                // Passing false does not interrupt a task that has already started.
                this.future.cancel(false);
            }

            Updating toUpdating() {
                return new Updating(this.accumulator);
            }

        }

        static class Updating extends Running {

            /**
             * Completed by update with the saved pair or the save's failure; shutdown blocks on it
             * through getUpdatedValue.
             */
            private final CompletableFuture<Pair<OAuth2TokenLifecycle.Exchanges, Long>> completableFuture =
                new CompletableFuture<>();

            Updating(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isUpdating() {
                return true;
            }

            @Override
            Updating getAsUpdating() {
                return this;
            }

            Updated toUpdated() {
                return new Updated(this.accumulator);
            }

            /**
             * Waits up to one minute; an exceptional completion, an interrupt or a timeout each
             * log a warning and yield empty, and a null result also yields empty.
             */
            Optional<Pair<OAuth2TokenLifecycle.Exchanges, Long>> getUpdatedValue() {

                Pair<OAuth2TokenLifecycle.Exchanges, Long> updatedValue;
                try {
                    updatedValue = this.completableFuture.get(1, TimeUnit.MINUTES);
                } catch (ExecutionException e) {
                    this.accumulator.log.warn("Update completed exceptionally", e);
                    return Optional.empty();
                } catch (InterruptedException e) {
                    this.accumulator.log.warn("Interrupted while waiting for update to complete", e);
                    return Optional.empty();
                } catch (TimeoutException e) {
                    this.accumulator.log.warn("Timed out while waiting for update to complete", e);
                    return Optional.empty();
                }

                return Optional.ofNullable(updatedValue);

            }

        }

        static class Updated extends Idle {

            Updated(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
            }

            @Override
            boolean isUpdated() {
                return true;
            }

            @Override
            Updated getAsUpdated() {
                return this;
            }

        }

        static class Stopping extends State {

            Stopping(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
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
                return new Stopped(this.accumulator);
            }

        }

        static class Stopped extends State {

            Stopped(OAuth2ExchangesAccumulator accumulator) {
                super(accumulator);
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

        /**
         * The getAs methods below throw this unless a subclass overrides them, so callers check
         * the matching is method first; the message names the actual state class.
         */
        private UnsupportedOperationException uoe() {
            return new UnsupportedOperationException(this.getClass().getSimpleName());
        }

        /**
         * Defaults for every kind: each concrete state overrides its own pair, and inherits the
         * Running and Idle answers from its abstract parents.
         */
        boolean isRunning() {
            return false;
        }

        Running getAsRunning() {
            throw this.uoe();
        }

        boolean isIdle() {
            return false;
        }

        Idle getAsIdle() {
            throw this.uoe();
        }

        boolean isNew() {
            return false;
        }

        New getAsNew() {
            throw this.uoe();
        }

        boolean isStarting() {
            return false;
        }

        Starting getAsStarting() {
            throw this.uoe();
        }

        boolean isStarted() {
            return false;
        }

        Started getAsStarted() {
            throw this.uoe();
        }

        boolean isQueueing() {
            return false;
        }

        Queueing getAsQueueing() {
            throw this.uoe();
        }

        boolean isQueued() {
            return false;
        }

        Queued getAsQueued() {
            throw this.uoe();
        }

        boolean isUpdating() {
            return false;
        }

        Updating getAsUpdating() {
            throw this.uoe();
        }

        boolean isUpdated() {
            return false;
        }

        Updated getAsUpdated() {
            throw this.uoe();
        }

        boolean isStopping() {
            return false;
        }

        Stopping getAsStopping() {
            throw this.uoe();
        }

        boolean isStopped() {
            return false;
        }

        Stopped getAsStopped() {
            throw this.uoe();
        }

    }

}
