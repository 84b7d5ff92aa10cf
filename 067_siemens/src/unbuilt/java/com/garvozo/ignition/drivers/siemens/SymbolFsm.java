package com.garvozo.ignition.drivers.siemens;

import com.digitalpetri.fsm.Fsm;
import com.digitalpetri.fsm.FsmContext;
import com.digitalpetri.fsm.dsl.ActionContext;
import com.digitalpetri.fsm.dsl.FsmBuilder;
import com.digitalpetri.fsm.dsl.TransitionAction;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglErrorCodes;
import de.deltalogic.accon.aglink4.AglIOException;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;

/**
 * State Machine to manage the Symbol and Type-Info loading from a S7 PLC.
 * <p>
 * Requesting the Symbols from the PLC please see {@link #startLoadingSymbols()}.
 * <p>
 * On a failed load ({@link Event.LoadSymbolsFailure}) it will go into {@link State#LOADING_WAIT}, pending
 * {@link Event.GetSymbols} get completed exceptionally, and loading is retried after a wait period.
 */
public class SymbolFsm {

    public interface Listener {
        void onSymbolsLoaded(SymbolInfo info);

        void onSymbolsLoadFailed(Throwable cause);

        void onSymbolsNotSupported();

        void onSymbolsUnloaded();
    }

    /**
     * Shared future of a single asynchronous operation for loading the symbols.
     * <p>
     * Further requests for the symbols made while loading is ongoing share the same {@link SymbolFuture} instance.
     */
    static class SymbolFuture extends CompletableFuture<SymbolInfo> {
    }

    /**
     * Type-safe key mapping a {@link SymbolFuture} to a FSM {@link FsmContext}.
     */
    static final FsmContext.Key<SymbolFuture> KEY_SYMBOL_FUTURE = new FsmContext.Key<>("symbolInfo", SymbolFuture.class);

    /**
     * Creates a SymbolFsm with a preset initial state.
     *
     * @param initialState the initial state of the FSM.
     */
    static SymbolFsm create(final State initialState,
                            final Consumer<SymbolFsmFactory.Config.Builder> config) {
        SymbolFsmFactory.Config.Builder bd = new SymbolFsmFactory.Config.Builder();
        config.accept(bd);
        return SymbolFsmFactory.create(bd.build(), initialState);
    }

    /**
     * Type-safe key used to store a {@link Scheduler.Cancellable} in a {@link FsmContext}.
     */
    private static final FsmContext.Key<Scheduler.Cancellable> KEY_WAIT_CANCELLABLE = new FsmContext.Key<>("waitFuture", Scheduler.Cancellable.class);

    /**
     * Type-safe key used to store the last relevant event, either {@link Event.LoadSymbolsSuccess},
     * {@link Event.LoadSymbolsFailure} or {@link Event.LoadSymbolsNotSupported}.
     */
    private static final FsmContext.Key<Event> KEY_LAST_RESULT = new FsmContext.Key<>("lastResult", Event.class);

    /**
     * Factory for creating a {@link SymbolFsm} with predefined states, transitions, and behaviors.
     */
    public static class SymbolFsmFactory {

        public interface ClientActions {
            /**
             * Fetches the Symbol Information currently at rest on the current PLC.
             * Note, that a further call of {@link AgLink#symbolic_FreeHandle(long)}
             * will be needed afterward!
             * <p>Can throw all kinds of (Runtime) Errors</p>
             *
             * @return the loaded symbol info
             */
            SymbolInfo loadSymbolInfo() throws Exception;

            /**
             * Unloads the symbols using the {@link AgLink#symbolic_FreeHandle(long)}
             * method. Call that exactly once for every symbol info!
             * <p>Can throw all kinds of (Runtime) Errors</p>
             */
            void freeHandle(long rootHandle)  throws Exception;

            static ClientActions fromClient(final SiemensS7Client client) {

                return new ClientActions() {
                    @Override
                    public SymbolInfo loadSymbolInfo()  throws Exception {
                        // Load Symbols from PLC
                        long rootHandle = client.loadSymbolsFromPlc();
                        long plcNodeHandle = AgLink.symbolic_GetChild(rootHandle, 0);
                        String plcNodeName = AgLink.symbolic_GetName(plcNodeHandle);

                        return new SymbolInfo(rootHandle, plcNodeName);
                    }

                    @Override
                    public void freeHandle(long rootHandle) throws Exception {
                        AgLink.symbolic_FreeHandle(rootHandle);
                    }
                };
            }
        }

        /**
         * Configuration record for the {@link SymbolFsm}.
         *
         * @param scheduler     used for scheduling additional actions.
         * @param executor      used for running complicated operations outside the FSM thread.
         * @param loggerName    used for clear readability of what log line belongs to which FSM.
         * @param mdc           used for clear readability of what log line belongs to which FSM.
         * @param clientActions used for load/unload symbol information from PLC.
         * @param timeout       for returning SymbolInfo with {@link SymbolFsm#withSymbols(Function)}.
         */
        public record Config(
                Scheduler scheduler,
                ExecutorService executor,
                String loggerName,
                Map<String, String> mdc,
                ClientActions clientActions,
                Duration timeout
        ) {

            public static class Builder {

                public Scheduler scheduler;
                public ExecutorService executor;
                public String loggerName;
                public Map<String, String> mdc;
                public ClientActions clientActions;
                public Duration timeout;

                public Config build() {
                    // Missing fields get defaults: each FSM gets its own single-thread scheduler
                    // and executor, and the timeout defaults to 30 seconds. The clientActions
                    // field has no default and may stay null.
                    if (scheduler == null) {
                        scheduler = Scheduler.fromScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
                    }
                    if (executor == null) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                    if (loggerName == null) {
                        loggerName = SymbolFsm.class.getName();
                    }
                    if (mdc == null) {
                        mdc = Map.of();
                    }
                    if (timeout == null) {
                        timeout = Duration.ofSeconds(30);
                    }
                    return new Config(
                            scheduler,
                            executor,
                            loggerName,
                            mdc,
                            clientActions,
                            timeout
                    );
                }

            }
        }

        /**
         * Creates a new SymbolFsm instance with the specified configuration.
         *
         * @param config       The configuration for the SymbolFsm.
         * @param initialState The initial state of the SymbolFsm.
         * @return A new SymbolFsm instance with the specified configuration.
         */
        public static SymbolFsm create(final Config config, final State initialState) {
            final FsmBuilder<State, Event> fsm = new FsmBuilder<>(
                    config.loggerName(),
                    config.mdc(),
                    config.executor(),
                    null
            );

            // All states are configured before the FSM is built, because the builder holds the
            // complete transition table.
            configureNotLoaded(fsm);
            configureLoading(fsm, config);
            configureLoaded(fsm, config);
            configureLoadingWait(fsm, config);
            configureLoadingNotSupported(fsm, config);
            configureShutdown(fsm, config);

            return new SymbolFsm(fsm, initialState, config.timeout);
        }

        private static void configureNotLoaded(final FsmBuilder<State, Event> fsm) {
            fsm.when(State.NOT_LOADED)
                    .on(Event.LoadSymbols.class)
                    .transitionTo(State.LOADING);
            fsm.when(State.NOT_LOADED)
                    .on(Event.Shutdown.class)
                    .transitionTo(State.SHUTDOWN);

            fsm.onInternalTransition(State.NOT_LOADED)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        // The request is shelved before LoadSymbols is fired; the LOADING entry
                        // action replays it once the new shared future exists.
                        ctx.shelveEvent(ctx.event());
                        ctx.fireEvent(new Event.LoadSymbols());
                    });
        }

        private static void configureLoading(final FsmBuilder<State, Event> fsm, final Config config) {
            fsm.onTransitionTo(State.LOADING)
                    .from(s -> s == State.NOT_LOADED || s == State.LOADING_WAIT)
                    .via(e -> e.getClass().equals(Event.LoadSymbols.class) ||
                            e.getClass().equals(Event.WaitDone.class))
                    .execute(ctx -> {

                        // A fresh shared future per load attempt; it must be stored before shelved
                        // events are replayed, or replayed GetSymbols would find no future and
                        // shelve themselves again.
                        KEY_SYMBOL_FUTURE.set(ctx, new SymbolFuture());

                        // Process shelved events again,
                        // shelved GetSymbols events can now be handled with the new symbol future.
                        ctx.processShelvedEvents();

                        // Load the symbols outside the FSM thread and report the result as an event
                        config.executor().execute(() -> {
                            try {
                                SymbolInfo info = config.clientActions().loadSymbolInfo();
                                ctx.fireEvent(new Event.LoadSymbolsSuccess(info));
                            } catch (Exception e) {
                                // Only the "function not supported" error code leads to
                                // LOADING_NOT_SUPPORTED, which has no retry; every other exception
                                // goes to LOADING_WAIT and is retried.
                                if (e instanceof AglIOException aglIOException &&
                                        aglIOException.getErrorCode() == AglErrorCodes.AGL40_FUNC_NOT_SUPPORTED) {
                                    ctx.fireEvent(new Event.LoadSymbolsNotSupported(new UaException(
                                            2150694912L,
                                            "Loading symbols not supported",
                                            aglIOException)
                                    ));
                                } else {
                                    ctx.fireEvent(new Event.LoadSymbolsFailure(e));
                                }
                            }
                        });
                    });
            fsm.when(State.LOADING)
                    .on(Event.LoadSymbolsSuccess.class)
                    .transitionTo(State.LOADED);
            fsm.when(State.LOADING)
                    .on(Event.LoadSymbolsFailure.class)
                    .transitionTo(State.LOADING_WAIT);
            fsm.when(State.LOADING)
                    .on(Event.LoadSymbolsNotSupported.class)
                    .transitionTo(State.LOADING_NOT_SUPPORTED);

            // Unload and Shutdown are deferred while a load is running, so the handle from that
            // load is known and can be freed after LOADED is reached.
            fsm.onInternalTransition(State.LOADING)
                    .via(Event.UnloadSymbols.class)
                    .execute(ctx -> ctx.shelveEvent(ctx.event()));
            fsm.onInternalTransition(State.LOADING)
                    .via(Event.Shutdown.class)
                    .execute(ctx -> ctx.shelveEvent(ctx.event()));
            fsm.onInternalTransition(State.LOADING)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        handleGetSymbolsEvent(ctx, config);
                    });
        }

        private static void configureLoadingWait(final FsmBuilder<State, Event> fsm, final Config config) {
            fsm.onTransitionTo(State.LOADING_WAIT)
                    .from(State.LOADING)
                    .via(Event.LoadSymbolsFailure.class)
                    .execute(ctx -> {
                        var failure = (Event.LoadSymbolsFailure) ctx.event();
                        KEY_LAST_RESULT.set(ctx, failure);

                        // Remove the shared SymbolFuture, if any, so pending asks fail one-time
                        var symbolFuture = KEY_SYMBOL_FUTURE.remove(ctx);
                        if (symbolFuture != null) {
                            config.executor().execute(() -> symbolFuture.completeExceptionally(failure.cause));
                        }

                        // Replayed GetSymbols events now see the stored failure result and are
                        // failed immediately.
                        ctx.processShelvedEvents();

                        // Schedule a WaitDone event in 5 seconds to go back to LOADING
                        final Scheduler.Cancellable c = config.scheduler().schedule(
                                () -> ctx.fireEvent(new Event.WaitDone()),
                                5,
                                TimeUnit.SECONDS
                        );
                        KEY_WAIT_CANCELLABLE.set(ctx, c);
                    });
            fsm.when(State.LOADING_WAIT)
                    .on(Event.WaitDone.class)
                    .transitionTo(State.LOADING)
                    .execute(ctx -> {
                        // The wait has already fired, so there is nothing left to cancel; only the
                        // stale entry is dropped.
                        ctx.remove(KEY_WAIT_CANCELLABLE);
                    });
            fsm.when(State.LOADING_WAIT)
                    .on(Event.UnloadSymbols.class)
                    .transitionTo(State.NOT_LOADED)
                    .execute(ctx -> {
                        // The retry is cancelled so that a WaitDone firing later cannot restart
                        // loading after an unload.
                        final var removedWaitCancellable = ctx.remove(KEY_WAIT_CANCELLABLE);
                        if (removedWaitCancellable instanceof Scheduler.Cancellable c) {
                            c.cancel();
                        }
                    });
            fsm.when(State.LOADING_WAIT)
                    .on(Event.Shutdown.class)
                    .transitionTo(State.SHUTDOWN);
            fsm.onInternalTransition(State.LOADING_WAIT)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        handleGetSymbolsEvent(ctx, config);
                    });
        }

        private static void configureLoadingNotSupported(final FsmBuilder<State, Event> fsm, final Config config) {
            fsm.onTransitionTo(State.LOADING_NOT_SUPPORTED)
                    .from(State.LOADING)
                    .via(Event.LoadSymbolsNotSupported.class)
                    .execute(ctx -> {
                        KEY_LAST_RESULT.set(ctx, ctx.event());
                        // The future is left in the context, so later GetSymbols calls chain onto
                        // it and fail with the same "not supported" cause.
                        SymbolFuture symbolFuture = KEY_SYMBOL_FUTURE.get(ctx);
                        if (symbolFuture != null) {
                            config.executor().execute(() -> {
                                symbolFuture.completeExceptionally(((Event.LoadSymbolsNotSupported) ctx.event()).cause);
                            });
                        }
                        ctx.processShelvedEvents();
                    });
            fsm.when(State.LOADING_NOT_SUPPORTED)
                    .on(Event.Shutdown.class)
                    .transitionTo(State.SHUTDOWN);
            fsm.onInternalTransition(State.LOADING_NOT_SUPPORTED)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        handleGetSymbolsEvent(ctx, config);
                    });
        }

        private static void configureLoaded(final FsmBuilder<State, Event> fsm, final Config config) {
            // Any state except LOADED is accepted as the source; in practice only LOADING fires
            // LoadSymbolsSuccess.
            fsm.onTransitionTo(State.LOADED)
                    .from(s -> s != State.LOADED)
                    .via(Event.LoadSymbolsSuccess.class)
                    .execute(ctx -> {
                        Event.LoadSymbolsSuccess event = (Event.LoadSymbolsSuccess) ctx.event();
                        KEY_LAST_RESULT.set(ctx, event);
                        SymbolFuture symbolFuture = KEY_SYMBOL_FUTURE.get(ctx);
                        // A missing future is tolerated so that entering LOADED never throws when
                        // no future was stored.
                        if (symbolFuture != null) {
                            // completed on the executor, so it is not blocking the FSM.
                            config.executor().execute(() -> symbolFuture.complete(event.symbolInfo()));
                        }
                        // Replaying shelved events here runs a deferred Unload or Shutdown right
                        // after the load succeeds, which frees the new handle.
                        ctx.processShelvedEvents();
                    });
            fsm.when(State.LOADED)
                    .on(Event.UnloadSymbols.class)
                    .transitionTo(State.NOT_LOADED)
                    .execute(ctx -> {

                        // The removed future holds the handle to free; freeHandle must be called
                        // exactly once per loaded SymbolInfo, and removing the future first stops
                        // a second free.
                        final var removedFuture = ctx.remove(KEY_SYMBOL_FUTURE);
                        if (removedFuture instanceof SymbolFuture symbolFuture) {
                            try {
                                // future should be completed as it is from the last LOADED state
                                final var rootHandle = symbolFuture.get().rootHandle();
                                config.clientActions().freeHandle(rootHandle);
                            } catch (InterruptedException ignored) {
                                Thread.currentThread().interrupt();
                            } catch (Exception ignored) {
                            } finally {
                                // Anyone still holding the old future sees "Symbols unloaded"
                                // instead of a handle that has been freed.
                                config.executor().execute(() -> symbolFuture.completeExceptionally(new UaException(2158952448L, "Symbols unloaded")));
                            }
                        }
                    });
            fsm.when(State.LOADED)
                    .on(Event.Shutdown.class)
                    .transitionTo(State.SHUTDOWN);
            fsm.onInternalTransition(State.LOADED)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        handleGetSymbolsEvent(ctx, config);
                    });
        }

        private static void configureShutdown(final FsmBuilder<State, Event> fsm, final Config config) {
            fsm.onTransitionTo(State.SHUTDOWN)
                    .from(state -> state != State.SHUTDOWN)
                    .via(Event.Shutdown.class)
                    .execute(ctx -> {

                        // Try to cancel any waitCancellable if still pending
                        final var waitCancellable = ctx.get(KEY_WAIT_CANCELLABLE);
                        if (waitCancellable instanceof Scheduler.Cancellable c) {
                            c.cancel();
                        }

                        // Try to free any loaded symbol-handle if existing
                        final var removedFuture = ctx.remove(KEY_SYMBOL_FUTURE);
                        if (removedFuture instanceof SymbolFuture symbolFuture) {
                            try {
                                // A handle exists only when leaving LOADED; futures from other
                                // states are only failed and never freed.
                                if (ctx.from() == State.LOADED) {
                                    // future should be completed as it is from the last LOADED state
                                    final var rootHandle = symbolFuture.get().rootHandle();
                                    config.clientActions().freeHandle(rootHandle);
                                }
                            } catch (Exception ignored) {
                            } finally {
                                config.executor().execute(() -> symbolFuture.completeExceptionally(createShutdownException()));
                            }
                        }

                    });

            // SHUTDOWN is terminal: every later request fails, and no transition leaves this
            // state.
            fsm.onInternalTransition(State.SHUTDOWN)
                    .via(Event.GetSymbols.class)
                    .execute(ctx -> {
                        Event.GetSymbols getSymbolsEvent = (Event.GetSymbols) ctx.event();
                        config.executor().execute(() -> getSymbolsEvent.symbolFuture().completeExceptionally(createShutdownException()));
                    });
        }

        private static void handleGetSymbolsEvent(final ActionContext<State, Event> ctx, final Config config) {
            Event.GetSymbols getSymbolsEvent = (Event.GetSymbols) ctx.event();

            SymbolFuture symbolsFuture = KEY_SYMBOL_FUTURE.get(ctx);
            // A prior failure wins even over an existing shared future; in LOADING_WAIT the shared
            // future has been removed, so every ask fails at once until the retry reaches LOADING
            // again.
            if (KEY_LAST_RESULT.get(ctx) instanceof Event.LoadSymbolsFailure failure) {
                // Has max priority, if latest result had been an error
                // Completes the event in another thread
                config.executor().execute(() -> getSymbolsEvent.symbolFuture().completeExceptionally(new UaException(
                        2158952448L,
                        "Last symbol load failed, no available symbols.",
                        failure.cause()
                )));
            } else if (symbolsFuture != null) {
                // There is a pending symbol loading future
                // Completes the FSM event when the future completes
                FutureUtils.completeAsync(getSymbolsEvent.symbolFuture(), config.executor()).with(symbolsFuture);
            } else {
                // No symbol loading future is in progress, can only happen if no load-symbol event occurred.
                // Shelve until loading starts.
                ctx.shelveEvent(ctx.event());
            }
        }
    }

    public interface Scheduler {

        /**
         * Schedules a Runnable to be executed after a specified delay.
         *
         * @param command The task to execute.
         * @param delay   The time from now to delay execution.
         * @param unit    The time unit of the delay parameter.
         * @return A Cancellable for the scheduled task.
         */
        Cancellable schedule(Runnable command, long delay, TimeUnit unit);

        /**
         * Convenience method to create a Scheduler from a ScheduledExecutorService.
         *
         * @param scheduledExecutor The ScheduledExecutorService to wrap.
         * @return A Scheduler instance that delegates to the provided ScheduledExecutorService.
         */
        static Scheduler fromScheduledExecutor(final ScheduledExecutorService scheduledExecutor) {
            return (command, delay, unit) -> {
                final ScheduledFuture<?> future = scheduledExecutor.schedule(command, delay, unit);
                return () -> future.cancel(false);
            };
        }

        /**
         * Represents an object that has been scheduled, and can be cancelled
         */
        interface Cancellable {

            /**
             * Attempts to cancel execution of this task.
             *
             * @return true if the task was cancelled, false if it could not be cancelled
             */
            boolean cancel();

        }

    }

    /**
     * Symbol Info is a record holding at least a handle the symbol root, which represents the root PLC Node in Ignition.
     *
     * @param rootHandle  is always referenced directly from the AGLink library when allocating symbol sources.
     * @param plcNodeName is the name of the PLC node in Ignition.
     */
    public record SymbolInfo(long rootHandle, String plcNodeName) {
    }

    public enum State {
        /**
         * Initial state where the symbols are not yet loaded.
         */
        NOT_LOADED,
        /**
         * State indicating that the symbols are currently being loaded. Waiting for {@link Event.LoadSymbolsSuccess} or {@link Event.LoadSymbolsFailure}.
         */
        LOADING,
        /**
         * State indicating that the symbols loading is paused, due to {@link Event.LoadSymbolsFailure}.
         */
        LOADING_WAIT,

        /**
         * State indicating that loading the symbols is not supported by the connected PLC.
         */
        LOADING_NOT_SUPPORTED,
        /**
         * State indicating that the symbols have been successfully loaded and are available.
         */
        LOADED,
        /**
         * Final state indicating that the SymbolFsm has been shut down and can no longer load symbols.
         */
        SHUTDOWN,

    }

    interface Event {

        /**
         * Requests the symbols.
         * Could be completed immediately if in {@link State#LOADED} or {@link State#LOADING_WAIT}.
         * If the last load failed, the future is completed exceptionally.
         */
        record GetSymbols(CompletableFuture<SymbolInfo> symbolFuture) implements Event {
        }

        /**
         * Initiates loading symbols from PLC.
         */
        record LoadSymbols() implements Event {
        }

        /**
         * Event indicating that the symbols have been successfully loaded.
         *
         * @param symbolInfo containing source handle and symbol info
         */
        record LoadSymbolsSuccess(SymbolInfo symbolInfo) implements Event {
        }

        /**
         * Unloads the symbols and frees the loaded symbol handle.
         */
        record UnloadSymbols() implements Event {
        }

        /**
         * Event indicating that loading the symbols has failed.
         *
         * @param cause The exception that caused the loading failure.
         */
        record LoadSymbolsFailure(Exception cause) implements Event {
        }

        /**
         * Event indicating that loading the symbols is not supported by the connected PLC.
         *
         * @param cause The exception indicating the reason for non-support.
         */
        record LoadSymbolsNotSupported(Exception cause) implements Event {
        }

        /**
         * Internal event to signal that the wait period after a failure has completed,
         * allowing for a retry of loading the symbols.
         */
        record WaitDone() implements Event {
        }

        /**
         * Event to shut down the SymbolFsm, transitioning to the {@link State#SHUTDOWN} state.
         */
        record Shutdown() implements Event {
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Fsm<State, Event> fsm;
    /**
     * Threads using the symbols hold the read lock of {@link #symbolLock}.
     * Unloading symbols or shutting down needs to acquire the write lock,
     * thus stopping any other thread to use the symbols before completion.
     */
    private final ReadWriteLock symbolLock = new ReentrantReadWriteLock();

    private final Duration timeout;

    SymbolFsm(final FsmBuilder<State, Event> fsm, final State initialState, final Duration timeout) {
        // This action matches every transition and dispatches on the event type, so listeners are
        // notified once for each load result or unload.
        fsm.addTransitionAction(new TransitionAction<>() {
            @Override
            public boolean matches(final State from,
                                   final State to,
                                   final Event event) {
                return true;
            }

            @Override
            public void execute(final ActionContext<State, Event> context) {
                if (context.event() instanceof Event.LoadSymbolsSuccess event) {
                    listeners.forEach(l -> l.onSymbolsLoaded(event.symbolInfo()));
                } else if (context.event() instanceof Event.LoadSymbolsFailure e) {
                    listeners.forEach(l -> l.onSymbolsLoadFailed(e.cause()));
                } else if (context.event() instanceof Event.LoadSymbolsNotSupported) {
                    listeners.forEach(Listener::onSymbolsNotSupported);
                } else if (context.event() instanceof Event.UnloadSymbols) {
                    listeners.forEach(Listener::onSymbolsUnloaded);
                }
            }
        });
        this.fsm = fsm.build(initialState);
        this.timeout = timeout;
    }

    public void startLoadingSymbols() {
        fsm.fireEvent(new Event.LoadSymbols());
    }

    /**
     * The write lock waits for every withSymbols caller to release its read lock, so a handle is
     * never freed while it is in use. The blocking fire keeps the lock held until the transition
     * ends.
     */
    public void unloadSymbols() {
        symbolLock.writeLock().lock();
        try {
            fsm.fireEventBlocking(new Event.UnloadSymbols());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            symbolLock.writeLock().unlock();
        }
    }

    /**
     * Unload blocks until it is processed, so the LoadSymbols fired afterwards is always handled
     * after NOT_LOADED is reached.
     */
    public void reloadSymbols() {
        unloadSymbols();
        startLoadingSymbols();
    }

    public void shutdown() {
        symbolLock.writeLock().lock();
        try {
            fsm.fireEventBlocking(new Event.Shutdown());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            symbolLock.writeLock().unlock();
        }
    }

    /**
     * Use this method if you need to access the symbols and do something with them.
     * The symbols cannot be unloaded while the supplied function runs,
     * so no free-handle func call will be done to AGLink before returning out of the supplied function.
     * If the symbols are not available before the timeout, it throws an UaException.
     *
     * @param lockedFunction is a function which will be invoked with symbol info.
     *                       The T will be returned when the function is invoked.
     */
    public <T> T withSymbols(Function<SymbolInfo, T> lockedFunction) throws UaException {
        // The read lock is held across both the wait and the function, so unload and shutdown
        // block until this call returns. If the symbols arrive too late, the caller holds up those
        // write-lock waiters for up to the timeout, 30 seconds by default.
        this.symbolLock.readLock().lock();

        try {
            var symbolInfo = getSymbols()
                    .get(timeout.toMillis(), TimeUnit.MILLISECONDS);

            return lockedFunction.apply(symbolInfo);
        } catch (ExecutionException e) {
            // UaExceptions from the FSM, such as shutdown, unloaded or last load failed, are
            // passed on unchanged so their status codes are kept.
            if (e.getCause() instanceof UaException uae) {
                throw uae;
            } else {
                throw new UaException(2158952448L, "Failed to get Symbols", e.getCause());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UaException(2158952448L,
                    "Interrupted while getting symbols",
                    e);
        } catch (TimeoutException e) {
            throw new UaException(2148139008L, "Timeout while waiting to load symbols, possible deadlock.");
        } catch(CancellationException e) {
            throw new UaException(2158952448L, "Symbol loading was cancelled", e);
        } finally {
            this.symbolLock.readLock().unlock();
        }
    }

    /**
     * If in an instantly available state, no loading process is started but the symbol info is returned instantly,
     * otherwise a shared future is returned,
     * which will give all caller of this method access to the resulting symbol info, or exception.
     */
    CompletableFuture<SymbolInfo> getSymbols() {
        // Try to fetch symbolInfo instantly from cached future
        final var cachedFuture = fsm.getFromContext(context -> switch (context.currentState()) {
            case LOADED -> KEY_SYMBOL_FUTURE.get(context);
            case SHUTDOWN -> CompletableFuture.<SymbolInfo>failedFuture(createShutdownException());
            default -> null;
        });

        if (cachedFuture != null) {
            return cachedFuture;
        }

        // Each request gets its own Future, as there may be multiple requests shelved in the FSM.
        final var getSymbols = new Event.GetSymbols(new CompletableFuture<>());
        fsm.fireEvent(getSymbols);
        return getSymbols.symbolFuture();
    }

    private static UaException createShutdownException() {
        return new UaException(2148270080L, "SymbolFsm is shut down");
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public static SymbolFsm create(final Consumer<SymbolFsmFactory.Config.Builder> config) {
        SymbolFsmFactory.Config.Builder builder = new SymbolFsmFactory.Config.Builder();
        config.accept(builder);
        return SymbolFsmFactory.create(builder.build(), State.NOT_LOADED);
    }

    State getState() {
        return fsm.getState();
    }

    Fsm<State, Event> getFsm() {
        return fsm;
    }
}
