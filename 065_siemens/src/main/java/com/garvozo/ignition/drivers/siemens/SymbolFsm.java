/*
 * Tracks whether a PLC's symbol table is loaded and hands the loaded SymbolContext to callers,
 * with the work driven by a digitalpetri FSM whose transitions are wired up in SymbolFsmFactory.
 * Callers ask for symbols through withSymbols or getSymbols. If nothing is loaded, a GetSymbols
 * event is shelved, loading starts on the configured executor, and the shelved request is replayed
 * once a SymbolFuture exists in the FSM context. A failed load moves to a wait state that retries
 * after five seconds, while an unsupported-function error parks the machine in
 * LOADING_NOT_SUPPORTED. Unload and shutdown dispose the context and free its root handle, and a
 * read-write lock keeps them from running while a withSymbols action holds the symbols.
 */
package com.garvozo.ignition.drivers.siemens;

import com.digitalpetri.fsm.Fsm;
import com.digitalpetri.fsm.FsmContext;
import com.digitalpetri.fsm.dsl.ActionContext;
import com.digitalpetri.fsm.dsl.FsmBuilder;
import com.digitalpetri.fsm.dsl.TransitionAction;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.garvozo.ignition.common.functional.FragileBiFunction;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglErrorCodes;
import de.deltalogic.accon.aglink4.AglIOException;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;
import org.jspecify.annotations.NonNull;

/**
 * A state machine that manages the lifecycle of PLC symbols.
 */
public class SymbolFsm {

    /**
     * Shared FSM context slot for the future that symbol requests are chained to. It is set on
     * entering LOADING and later read or removed by the states that follow.
     */
    static final FsmContext.Key<SymbolFuture> KEY_SYMBOL_FUTURE = new FsmContext.Key<>("symbolInfo", SymbolFuture.class);
    /**
     * Handle for the pending five-second retry timer, kept so that unload and shutdown can cancel
     * it.
     */
    private static final FsmContext.Key<Scheduler.Cancellable> KEY_WAIT_CANCELLABLE = new FsmContext.Key<>("waitFuture", Scheduler.Cancellable.class);
    /**
     * Last load outcome event. handleGetSymbolsEvent checks it first, so a recorded failure makes
     * requests fail at once.
     */
    private static final FsmContext.Key<Event> KEY_LAST_RESULT = new FsmContext.Key<>("lastResult", Event.class);
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Fsm<State, Event> fsm;
    /**
     * Readers are withSymbols calls and writers are unloadSymbols and shutdown, so a context is
     * not disposed while an action is still using it under the read lock.
     */
    private final ReentrantReadWriteLock symbolLock = new ReentrantReadWriteLock();
    /**
     * Bounds both the wait in withSymbols and the wait for an unload to complete.
     */
    private final Duration timeout;

    SymbolFsm(FsmBuilder<State, Event> fsm, State fsmState, Duration timeout) {

        // Added to the builder before build so the built FSM carries it. It turns the four outcome
        // events into listener callbacks.
        fsm.addTransitionAction(new TransitionAction<>() {
            @Override
            public void execute(ActionContext<State, Event> context) {
                if (context.event() instanceof Event.LoadSymbolsSuccess event) {
                    // Notify listeners of successful symbol load
                    listeners.forEach(l -> l.onSymbolsLoaded(event.symbolContext().toString()));
                } else if (context.event() instanceof Event.LoadSymbolsFailure e) {
                    // Notify listeners of failure
                    listeners.forEach(l -> l.onSymbolsLoadFailed(e.cause()));
                } else if (context.event() instanceof Event.LoadSymbolsNotSupported) {
                    // Notify listeners that symbols are not supported
                    listeners.forEach(Listener::onSymbolsNotSupported);
                } else if (context.event() instanceof Event.UnloadSymbols) {
                    // Notify listeners of symbol unloading
                    listeners.forEach(Listener::onSymbolsUnloaded);
                }
            }

            @Override
            public boolean matches(State from, State to, Event event) {
                // Accepting every from, to and event combination makes execute run on each
                // transition, so execute does its own filtering by event type.
                return true;
            }
        });

        this.fsm = fsm.build(fsmState);
        this.timeout = timeout;
    }

    public void startLoadingSymbols() {
        // Fire-and-forget. Only NOT_LOADED defines a transition on LoadSymbols, so this starts a
        // load only from that state.
        fsm.fireEvent(new Event.LoadSymbols());
    }

    public void unloadSymbols() {
        // Taking the write lock waits for any withSymbols call still holding the read lock before
        // unloading.
        symbolLock.writeLock().lock();
        try {
            // Fire the unload symbols event and wait for it to complete
            CompletableFuture<Void> future = new CompletableFuture<>();
            // Each state completes this future once it handles the event: NOT_LOADED and SHUTDOWN
            // do so directly, LOADED, LOADING_WAIT and LOADING_NOT_SUPPORTED do so after moving to
            // NOT_LOADED, and LOADING does so only after the shelved event is replayed.
            fsm.fireEvent(new Event.UnloadSymbols(future));
            // With the default 30-second timeout this waits at most 30000 ms. A timeout or
            // execution failure becomes a RuntimeException, while an interrupt only restores the
            // flag.
            future.get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            throw new RuntimeException("Failed to unload symbols", e);
        } finally {
            symbolLock.writeLock().unlock();
        }
    }

    public void reloadSymbols() {
        // unloadSymbols blocks until the unload is handled or times out, so the LoadSymbols that
        // follows normally finds the FSM in NOT_LOADED, which is the only state with a LoadSymbols
        // transition.
        unloadSymbols();
        startLoadingSymbols();
    }

    public void shutdown() {
        symbolLock.writeLock().lock();
        try {
            // Unlike unloadSymbols, no timeout bounds this wait. From LOADING the Shutdown event
            // is shelved until the load settles.
            fsm.fireEventBlocking(new Event.Shutdown());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            symbolLock.writeLock().unlock();
        }
    }

    /**
     * Holds the read lock across both the wait and the action. Outcomes map to UaException: a
     * UaException cause is rethrown as is, other causes, interrupts and cancellation are wrapped
     * with a fixed status code, and a timeout becomes Bad_Timeout.
     */
    public <T> T withSymbols(Function<SymbolContext, T> action) throws UaException {
        symbolLock.readLock().lock();
        try {
            // Should be non-blocking, just get the future
            CompletableFuture<SymbolContext> future = getSymbols();
            // In LOADED or SHUTDOWN, getSymbols returns a future that is already decided.
            // Otherwise this may block until a load finishes, up to the timeout, for example 30000
            // ms with the default.
            SymbolContext symbolContext = future.get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            return action.apply(symbolContext);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof UaException uae) {
                throw uae;
            } else {
                throw new UaException(2158952448L, "Failed to get Symbols", e.getCause());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UaException(2158952448L, "Interrupted while getting symbols", e);
        } catch (TimeoutException e) {
            throw new UaException(StatusCodes.Bad_Timeout, "Timeout while waiting to load symbols, possible deadlock.");
        } catch (CancellationException e) {
            throw new UaException(2158952448L, "Symbol loading was cancelled", e);
        } finally {
            symbolLock.readLock().unlock();
        }
    }

    /**
     * One loaded symbol tree: its root handle, the PLC node name, a cache of per-path node
     * handles, and the closeables to release on dispose.
     */
    public static class SymbolContext {
        private final long rootHandle;
        private final String plcNodeName;
        private final LoadingCache<String, Long> nodeHandleCache;
        private final Set<AutoCloseable> registry = new java.util.concurrent.CopyOnWriteArraySet<>();

        public SymbolContext(long rootHandle, String plcNodeName, FragileBiFunction<Long, String, Long, Exception> fetchHandle) {
            this.rootHandle = rootHandle;
            this.plcNodeName = plcNodeName;
            // Holds up to 50000 path-to-handle entries. An entry unused for three minutes is
            // dropped and fetched again through fetchHandle on its next lookup.
            this.nodeHandleCache = CacheBuilder.newBuilder()
                .maximumSize(50000)
                .expireAfterAccess(Duration.ofMinutes(3))
                .build(new CacheLoader<>() {
                    @Override
                    public @NonNull Long load(@NonNull String key) throws Exception {
                        // The loader passes this context's root handle together with the requested
                        // path; whatever fetchHandle throws reaches getHandle wrapped by the
                        // cache.
                        return fetchHandle.apply(rootHandle, key);
                    }
                });
        }

        /**
         * Registered resources are closed by dispose, which the LOADED unload and shutdown paths
         * call before freeing the root handle.
         */
        public void register(AutoCloseable handle) {
            registry.add(handle);
        }

        public void dispose() {
            for (AutoCloseable h : registry) {
                // Close errors are swallowed one item at a time, so one failing resource does not
                // stop the rest from closing. The set is emptied afterwards, so a second dispose
                // closes nothing.
                try {
                    h.close();
                } catch (Exception ignored) {
                    // Ignored, we can't do much about it
                }
            }
            registry.clear();
        }

        public String plcNodeName() {
            return plcNodeName;
        }

        public long getRootHandle() {
            return rootHandle;
        }

        public long getHandle(String address) throws Exception {
            try {
                // getUnchecked wraps a checked exception from the loader in
                // UncheckedExecutionException. Unwrapping rethrows the original Exception, and any
                // other kind of cause is wrapped in a RuntimeException.
                return nodeHandleCache.getUnchecked(address);
            } catch (UncheckedExecutionException e) {
                var cause = e.getCause();
                if (cause instanceof Exception ex) {
                    throw ex;
                }
                throw new RuntimeException(cause);
            }
        }

        @Override
        public String toString() {
            return "SymbolContext(rootHandle=%d, plcNodeName=%s)".formatted(rootHandle, plcNodeName);
        }
    }

    /**
     * A distinct subclass lets the typed context key and the instanceof checks on ctx.remove
     * results recognise this future by its type.
     */
    static class SymbolFuture extends CompletableFuture<SymbolContext> {
        // This class is just a marker for the CompletableFuture type
    }

    /**
     * A simple interface to abstract scheduling tasks.
     */
    public interface Scheduler {
        /**
         * @return a handle that can cancel the scheduled task
         */
        Cancellable schedule(Runnable task, long delay, java.util.concurrent.TimeUnit unit);

        /**
         * Factory method to create a Scheduler from a ScheduledExecutorService.
         */
        static Scheduler fromScheduledExecutor(java.util.concurrent.ScheduledExecutorService scheduledExecutor) {
            return (command, delay, unit) -> {
                java.util.concurrent.ScheduledFuture<?> future = scheduledExecutor.schedule(command, delay, unit);
                // cancel(false) lets a task that has already started finish instead of
                // interrupting it.
                return () -> future.cancel(false);
            };
        }

        /**
         * A minimal interface to allow cancellation.
         */
        interface Cancellable {
            boolean cancel();
        }
    }

    /**
     * A load runs NOT_LOADED, then LOADING, then LOADED, LOADING_WAIT or LOADING_NOT_SUPPORTED.
     * Unload returns those three states to NOT_LOADED, and a Shutdown event leads from every other
     * state to SHUTDOWN; from LOADING this happens only after the shelved event is replayed.
     */
    public enum State {
        NOT_LOADED,
        LOADING,
        LOADING_WAIT,
        LOADING_NOT_SUPPORTED,
        LOADED,
        SHUTDOWN
    }

    interface Event {
        /**
         * Carries the caller's own future, which the handling state either completes or links to
         * the shared load future.
         */
        record GetSymbols(SymbolFuture symbolFuture) implements Event {
        }

        record LoadSymbols() implements Event {
        }

        record LoadSymbolsFailure(Exception cause) implements Event {
        }

        record LoadSymbolsNotSupported(Exception cause) implements Event {
        }

        record LoadSymbolsSuccess(SymbolContext symbolContext) implements Event {
        }

        record WaitDone() implements Event {
        }

        /**
         * Completed with null once whichever state the FSM is in has handled the unload.
         */
        record UnloadSymbols(CompletableFuture<Void> future) implements Event {
        }

        record Shutdown() implements Event {
        }
    }

    /**
     * Invoked from the transition action installed in the SymbolFsm constructor, on the thread
     * that executes the transition.
     */
    public interface Listener {
        void onSymbolsLoaded(String symbolContext);

        void onSymbolsLoadFailed(Throwable cause);

        void onSymbolsNotSupported();

        void onSymbolsUnloaded();
    }

    public static class SymbolFsmFactory {
        public static SymbolFsm create(Config config, State initialState) {
            FsmBuilder<State, Event> fsm = new FsmBuilder<>(config.loggerName(), config.mdc(), config.executor(), null);

            configureNotLoaded(fsm, config);
            configureLoading(fsm, config);
            configureLoaded(fsm, config);
            configureLoadingWait(fsm, config);
            configureLoadingNotSupported(fsm, config);
            configureShutdown(fsm, config);

            return new SymbolFsm(fsm, initialState, config.timeout());
        }

        private static void configureNotLoaded(FsmBuilder<State, Event> fsm, Config config) {
            fsm.when(State.NOT_LOADED)
                .on(Event.LoadSymbols.class)
                .transitionTo(State.LOADING);

            fsm.when(State.NOT_LOADED)
                .on(Event.Shutdown.class)
                .transitionTo(State.SHUTDOWN);

            // GetSymbols is shelved and LoadSymbols is fired, which moves the machine to LOADING.
            // The entry action there sets the future before replaying shelved events, so the
            // replayed request is linked to that future.
            fsm.onInternalTransition(State.NOT_LOADED)
                .via(Event.GetSymbols.class)
                .execute(ctx -> {
                    // Symbols are not loaded yet, shelve the request until they are
                    ctx.shelveEvent(ctx.event());
                    // and start loading them
                    ctx.fireEvent(new Event.LoadSymbols());
                });

            fsm.onInternalTransition(State.NOT_LOADED)
                .via(Event.UnloadSymbols.class)
                .execute(ctx -> {
                    Event.UnloadSymbols unloadEvent = (Event.UnloadSymbols) ctx.event();
                    // That's already done, complete the future immediately
                    config.executor().execute(
                        () -> unloadEvent.future().complete(null)
                    );
                });
        }

        private static void configureLoading(FsmBuilder<State, Event> fsm, Config config) {
            // The entry action runs both for the first load from NOT_LOADED and for each retry
            // from LOADING_WAIT after a WaitDone event.
            fsm.onTransitionTo(State.LOADING)
                .from(s -> s == State.NOT_LOADED || s == State.LOADING_WAIT)
                .via(event -> event.getClass().equals(Event.LoadSymbols.class) ||
                    event.getClass().equals(Event.WaitDone.class))
                .execute(ctx -> {
                    // Each attempt gets a fresh future, and it must be set before
                    // processShelvedEvents. Otherwise a replayed GetSymbols would find no future
                    // and be shelved again.
                    KEY_SYMBOL_FUTURE.set(ctx, new SymbolFuture());
                    ctx.processShelvedEvents();

                    // The load runs off the FSM action, and its outcome comes back as an event:
                    // success, not-supported for AGL40_FUNC_NOT_SUPPORTED, or failure for anything
                    // else.
                    config.executor().execute(() -> {
                        try {
                            SymbolContext symbolInfo = config.clientActions().loadSymbolInfo();
                            ctx.fireEvent(new Event.LoadSymbolsSuccess(symbolInfo));
                        } catch (Exception e) {

                            if (e instanceof AglIOException aglIOException) {
                                // Only this error code leads to LOADING_NOT_SUPPORTED. Every other
                                // exception, including other AglIOException codes, takes the
                                // failure and retry path.
                                if (aglIOException.getErrorCode() == AglErrorCodes.AGL40_FUNC_NOT_SUPPORTED) {
                                    ctx.fireEvent(new Event.LoadSymbolsNotSupported(
                                        new UaException(2150694912L, "Loading symbols not supported", aglIOException)
                                    ));
                                    return;
                                }
                            }

                            ctx.fireEvent(new Event.LoadSymbolsFailure(e));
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

            // Unload and shutdown requests that arrive mid-load are held, and the entry action of
            // the next settled state replays them.
            fsm.onInternalTransition(State.LOADING)
                .via(Event.UnloadSymbols.class)
                .execute(ctx -> ctx.shelveEvent(ctx.event()));

            fsm.onInternalTransition(State.LOADING)
                .via(Event.Shutdown.class)
                .execute(ctx -> ctx.shelveEvent(ctx.event()));

            // During a retry KEY_LAST_RESULT still holds the previous failure, so
            // handleGetSymbolsEvent fails these requests at once rather than linking them to the
            // new attempt.
            fsm.onInternalTransition(State.LOADING)
                .via(Event.GetSymbols.class)
                .execute(ctx -> handleGetSymbolsEvent(ctx, config));
        }

        private static void configureLoadingWait(FsmBuilder<State, Event> fsm, Config config) {
            fsm.onTransitionTo(State.LOADING_WAIT)
                .from(State.LOADING)
                .via(Event.LoadSymbolsFailure.class)
                .execute(ctx -> {
                    Event.LoadSymbolsFailure failure = (Event.LoadSymbolsFailure) ctx.event();
                    KEY_LAST_RESULT.set(ctx, failure);

                    // The future is removed rather than only read, so later GetSymbols requests in
                    // this state see no future and are failed through the last-result check.
                    SymbolFuture symbolFuture = KEY_SYMBOL_FUTURE.remove(ctx);
                    if (symbolFuture != null) {
                        config.executor().execute(
                            () -> symbolFuture.completeExceptionally(failure.cause())
                        );
                    }
                    // Shelved requests are replayed now: GetSymbols fails with the recorded
                    // failure, UnloadSymbols moves to NOT_LOADED, and Shutdown moves to SHUTDOWN.
                    ctx.processShelvedEvents();

                    // The retry delay is a fixed five seconds, independent of the timeout. The
                    // WaitDone event it fires moves the machine back to LOADING, whose entry
                    // action starts a new attempt.
                    Scheduler.Cancellable c = config.scheduler().schedule(
                        () -> ctx.fireEvent(new Event.WaitDone()), 5, TimeUnit.SECONDS
                    );

                    KEY_WAIT_CANCELLABLE.set(ctx, c);
                });

            fsm.when(State.LOADING_WAIT)
                .on(Event.WaitDone.class)
                .transitionTo(State.LOADING)
                .execute(ctx -> {
                    // The timer has already fired, so its handle is simply dropped.
                    ctx.remove(KEY_WAIT_CANCELLABLE);
                });

            fsm.when(State.LOADING_WAIT)
                .on(Event.UnloadSymbols.class)
                .transitionTo(State.NOT_LOADED)
                .execute(ctx -> {
                    // Cancelling the pending retry keeps a WaitDone event from arriving after the
                    // unload.
                    Object removed = ctx.remove(KEY_WAIT_CANCELLABLE);
                    if (removed instanceof Scheduler.Cancellable c) {
                        c.cancel();
                    }

                    // That's already done, complete the future immediately
                    Event.UnloadSymbols unloadEvent = (Event.UnloadSymbols) ctx.event();
                    config.executor().execute(
                        () -> unloadEvent.future().complete(null)
                    );
                });

            fsm.when(State.LOADING_WAIT)
                .on(Event.Shutdown.class)
                .transitionTo(State.SHUTDOWN);

            fsm.onInternalTransition(State.LOADING_WAIT)
                .via(Event.GetSymbols.class)
                .execute(ctx -> handleGetSymbolsEvent(ctx, config));
        }

        private static void configureLoadingNotSupported(FsmBuilder<State, Event> fsm, Config config) {
            fsm.onTransitionTo(State.LOADING_NOT_SUPPORTED)
                .from(State.LOADING)
                .via(Event.LoadSymbolsNotSupported.class)
                .execute(ctx -> {
                    // Unlike the failure path, this keeps the future in the context. Later
                    // GetSymbols requests are chained to it and receive the same not-supported
                    // UaException.
                    KEY_LAST_RESULT.set(ctx, ctx.event());
                    SymbolFuture symbolFuture = KEY_SYMBOL_FUTURE.get(ctx);
                    if (symbolFuture != null) {
                        config.executor().execute(() -> symbolFuture.completeExceptionally(
                            ((Event.LoadSymbolsNotSupported) ctx.event()).cause()
                        ));
                    }
                    ctx.processShelvedEvents();
                });

            fsm.when(State.LOADING_NOT_SUPPORTED)
                .on(Event.Shutdown.class)
                .transitionTo(State.SHUTDOWN);

            fsm.when(State.LOADING_NOT_SUPPORTED)
                .on(Event.UnloadSymbols.class)
                .transitionTo(State.NOT_LOADED)
                .execute(ctx -> {
                    // Dropping the failed future means the next load starts with a fresh one.
                    ctx.remove(KEY_SYMBOL_FUTURE);
                    Event.UnloadSymbols unloadEvent = (Event.UnloadSymbols) ctx.event();
                    config.executor().execute(
                        () -> unloadEvent.future().complete(null)
                    );
                });

            // If we're in this state, we can still handle GetSymbols events by returning the failure.
            fsm.onInternalTransition(State.LOADING_NOT_SUPPORTED)
                .via(Event.GetSymbols.class)
                .execute(ctx -> handleGetSymbolsEvent(ctx, config));
        }

        private static void configureLoaded(FsmBuilder<State, Event> fsm, Config config) {
            // Any state other than LOADED is accepted here, but only LOADING has a
            // LoadSymbolsSuccess transition.
            fsm.onTransitionTo(State.LOADED)
                .from(s -> s != State.LOADED)
                .via(Event.LoadSymbolsSuccess.class)
                .execute(ctx -> {
                    Event.LoadSymbolsSuccess event = (Event.LoadSymbolsSuccess) ctx.event();
                    KEY_LAST_RESULT.set(ctx, event);

                    // The future stays stored, so getSymbols' fast path can return it directly
                    // while the machine is in LOADED.
                    SymbolFuture symbolFuture = KEY_SYMBOL_FUTURE.get(ctx);
                    if (symbolFuture != null) {
                        config.executor().execute(
                            () -> symbolFuture.complete(event.symbolContext())
                        );
                    }

                    ctx.processShelvedEvents();
                });

            fsm.when(State.LOADED)
                .on(Event.UnloadSymbols.class)
                .transitionTo(State.NOT_LOADED)
                .execute(ctx -> {
                    Object removed = ctx.remove(KEY_SYMBOL_FUTURE);

                    if (removed instanceof SymbolFuture symbolFuture) {
                        try {
                            // Waits for the success completion queued on the executor, then
                            // disposes the context and frees its root handle. Errors are ignored
                            // so the transition to NOT_LOADED still finishes.
                            SymbolContext symbolContext = symbolFuture.get();
                            symbolContext.dispose();
                            config.clientActions().freeHandle(symbolContext.getRootHandle());
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        } catch (Exception ignored) {
                            // ignore
                        } finally {
                            // Ensure we complete exceptionally
                            config.executor().execute(
                                () -> symbolFuture.completeExceptionally(
                                    new UaException(2158952448L, "Symbols unloaded")
                                )
                            );
                        }
                    }

                    // That's already done, complete the future immediately
                    Event.UnloadSymbols unloadEvent = (Event.UnloadSymbols) ctx.event();
                    config.executor().execute(
                        () -> unloadEvent.future().complete(null)
                    );
                });

            fsm.when(State.LOADED)
                .on(Event.Shutdown.class)
                .transitionTo(State.SHUTDOWN);

            fsm.onInternalTransition(State.LOADED)
                .via(Event.GetSymbols.class)
                .execute(ctx -> handleGetSymbolsEvent(ctx, config));
        }

        private static void configureShutdown(FsmBuilder<State, Event> fsm, Config config) {
            fsm.onTransitionTo(State.SHUTDOWN)
                .from(state -> state != State.SHUTDOWN)
                .via(Event.Shutdown.class)
                .execute(ctx -> {
                    // Cancelling the timer keeps a WaitDone event from arriving after shutdown.
                    Object cancellable = ctx.get(KEY_WAIT_CANCELLABLE);
                    if (cancellable instanceof Scheduler.Cancellable c) {
                        c.cancel();
                    }

                    Object o = ctx.remove(KEY_SYMBOL_FUTURE);
                    if (o instanceof SymbolFuture symbolFuture) {
                        try {
                            // Only a LOADED context has resources to free; from any other state
                            // the future is just failed.
                            if (ctx.from() == State.LOADED) {
                                SymbolContext symbolContext = symbolFuture.get();
                                symbolContext.dispose();
                                config.clientActions().freeHandle(symbolContext.getRootHandle());
                            }
                        } catch (Exception ignored) {
                            // ignore
                        } finally {
                            // Ensure we complete exceptionally
                            config.executor().execute(
                                () -> symbolFuture.completeExceptionally(createShutdownException())
                            );
                        }
                    }
                });

            fsm.onInternalTransition(State.SHUTDOWN)
                .via(Event.GetSymbols.class)
                .execute(ctx -> {
                    // We can just fail them immediately
                    Event.GetSymbols getSymbolsEvent = (Event.GetSymbols) ctx.event();
                    // No loading happens after shutdown, so requests are failed directly and never
                    // shelved.
                    config.executor().execute(
                        () -> getSymbolsEvent.symbolFuture().completeExceptionally(createShutdownException())
                    );
                });

            fsm.onInternalTransition(State.SHUTDOWN)
                .via(Event.UnloadSymbols.class)
                .execute(ctx -> {
                    // That's already done, complete the future immediately
                    Event.UnloadSymbols unloadEvent = (Event.UnloadSymbols) ctx.event();
                    config.executor().execute(
                        () -> unloadEvent.future().complete(null)
                    );
                });
        }

        /**
         * A recorded failure takes priority, then an existing shared future is linked to the
         * request, and otherwise the request is shelved until a future exists.
         */
        private static void handleGetSymbolsEvent(ActionContext<State, Event> ctx, Config config) {
            Event.GetSymbols getSymbolsEvent = (Event.GetSymbols) ctx.event();
            SymbolFuture symbolsFuture = KEY_SYMBOL_FUTURE.get(ctx);

            if (KEY_LAST_RESULT.get(ctx) instanceof Event.LoadSymbolsFailure failure) {
                config.executor().execute(() -> getSymbolsEvent.symbolFuture.completeExceptionally(new UaException(
                    2158952448L, "Last symbol load failed, no available symbols.", failure.cause())
                ));
            } else if (symbolsFuture != null) {
                // Complete the requester's future with the outcome of the current symbol future
                FutureUtils.completeAsync(getSymbolsEvent.symbolFuture, config.executor())
                    .with(symbolsFuture);
            } else {
                ctx.shelveEvent(ctx.event());
            }
        }

        public interface ClientActions {
            SymbolContext loadSymbolInfo() throws Exception;

            void freeHandle(long handle) throws Exception;

            /**
             * Builds the actions from a client and a symbol file cache: load reads the symbols
             * from the PLC and writes them to the cache, and free releases the handle and clears
             * the cache.
             */
            static ClientActions fromClient(SiemensS7Client client, SymbolFileCache cache) {
                return new ClientActions() {
                    @Override
                    public SymbolContext loadSymbolInfo() throws Exception {
                        long rootHandle = client.loadSymbolsFromPlc();

                        // First child is the PLC node
                        long plcNodeHandle = AgLink.symbolic_GetChild(rootHandle, 0);
                        String plcNodeName = AgLink.symbolic_GetName(plcNodeHandle);

                        var ctx = new SymbolContext(
                            rootHandle, plcNodeName,
                            (root, path) -> {
                                // Inside the lambda, this is the anonymous ClientActions instance,
                                // so path lookups from every context it builds share one monitor.
                                synchronized (this) {
                                    return AgLink.symbolic_GetNodeByPath(root, path);
                                }
                            }
                        );

                        // Cache to disk if available
                        try {
                            // The cache calls the lambda with a target path, and the symbols under
                            // the root handle are saved to that path.
                            cache.write(path -> AgLink.symbolic_SaveAGLinkSymbolsToFile(ctx.getRootHandle(), path.toString()));
                        } catch (Exception e) {
                            // If caching fails, we log but do not fail the whole operation
                            cache.logCacheFailure(e);
                        }

                        return ctx;
                    }

                    @Override
                    public void freeHandle(long handle) throws Exception {
                        try {
                            AgLink.symbolic_FreeHandle(handle);
                        } finally {
                            // Because this runs in finally, the cache is cleared even when freeing
                            // the handle throws.
                            cache.clear();
                        }
                    }
                };
            }
        }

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

                /**
                 * Fills in the missing settings: the scheduler and executor defaults each create a
                 * new single-thread executor, and the timeout defaults to 30 seconds.
                 * clientActions has no default and is passed through as given.
                 */
                public Config build() {
                    if (scheduler == null) {
                        scheduler = Scheduler.fromScheduledExecutor(
                            java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
                        );
                    }

                    if (executor == null) {
                        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
                    }

                    if (loggerName == null) {
                        loggerName = SymbolFsm.class.getName();
                    }

                    if (mdc == null) {
                        mdc = Map.of();
                    }

                    if (timeout == null) {
                        timeout = java.time.Duration.ofSeconds(30);
                    }

                    return new Config(scheduler, executor, loggerName, mdc, clientActions, timeout);
                }
            }
        }

    }

    CompletableFuture<SymbolContext> getSymbols() {

        // The state is read together with the stored future inside the FSM's context access.
        CompletableFuture<SymbolContext> future = fsm.getFromContext(ctx -> {
            var state = ctx.currentState();
            if (state == State.LOADED) {
                // In LOADED the stored future is returned directly, without firing an event.
                return KEY_SYMBOL_FUTURE.get(ctx);
            } else if (state == State.SHUTDOWN) {
                // If we are shut down, we cannot load symbols
                return CompletableFuture.<SymbolContext>failedFuture(createShutdownException());
            }
            return null;
        });

        if (future != null) {
            return future;
        }

        // In any other state the request goes through the FSM, and the current state's handler
        // completes this fresh future.
        var getSymbols = new Event.GetSymbols(new SymbolFuture());
        fsm.fireEvent(getSymbols);
        return getSymbols.symbolFuture();
    }

    State getState() {
        return fsm.getState();
    }

    Fsm<State, Event> getFsm() {
        return fsm;
    }

    private static UaException createShutdownException() {
        return new UaException(2148270080L, "SymbolFsm is shut down");
    }

    public void addListener(Listener listener) {
        // The list is a CopyOnWriteArrayList, so adding a listener while a transition iterates it
        // does not disturb that iteration.
        listeners.add(listener);
    }

    /**
     * @param config a configuration lambda where you can specify an executor
     */
    public static SymbolFsm create(java.util.function.Consumer<SymbolFsmFactory.Config.Builder> config) {
        // Starts in NOT_LOADED, so nothing loads until startLoadingSymbols is called or the first
        // symbol request arrives.
        SymbolFsmFactory.Config.Builder builder = new SymbolFsmFactory.Config.Builder();
        config.accept(builder);
        return SymbolFsmFactory.create(builder.build(), State.NOT_LOADED);
    }

    static SymbolFsm create(State initialState, java.util.function.Consumer<SymbolFsmFactory.Config.Builder> config) {
        SymbolFsmFactory.Config.Builder builder = new SymbolFsmFactory.Config.Builder();
        config.accept(builder);
        // This package-level variant lets the caller choose the starting state.
        return SymbolFsmFactory.create(builder.build(), initialState);
    }
}
