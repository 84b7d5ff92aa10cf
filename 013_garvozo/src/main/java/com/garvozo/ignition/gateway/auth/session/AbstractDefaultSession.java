package com.garvozo.ignition.gateway.auth.session;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract base class for session implementations. This class provides basic lifecycle management functionality,
 * including:
 *
 * <ul>
 *     <li>Initialization and lifecycle state tracking. See {@link #onStartup()} and {@link #onShutdown()}.</li>
 *     <li>Invalidation. See {@link #invalidate()}.</li>
 *     <li>Validity checks. See {@link #isValid()}.</li>
 * </ul>
 *
 * @param <M> the type of session manager.
 */
@SuppressWarnings("unused")
public abstract class AbstractDefaultSession<M extends AbstractDefaultSessionManager<?, M, ?>>
    extends AbstractSession<M> {
    /**
     * Lifecycle runs strictly New, Starting, Running, Stopping, Stopped; each step is a
     * compare-and-exchange, so a second startup or shutdown fails instead of running the hook
     * twice.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.New);

    protected AbstractDefaultSession(M manager, String id) {
        super(manager, id);
    }

    private enum State {
        New,
        Starting,
        Running,
        Stopping,
        Stopped,
    }

    /**
     * Atomically moves from expected to next; if another thread already moved the state, nothing
     * changes and an IllegalStateException names the state actually found.
     */
    private void transition(State expected, State next) {
        var previous = state.compareAndExchange(expected, next);
        if (previous != expected) {
            throw new IllegalStateException(String.format("Expected state '%s' but got '%s'", expected, previous));
        }
    }

    /**
     * Override this method to perform custom session initialization. Invoked by {@link #startup()}.
     * Default implementation does nothing.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onStartup() {
        // Do nothing by default.
    }

    /**
     * Must run exactly once, from New; if onStartup throws, the session stays in Starting and
     * never becomes valid.
     */
    final void startup() {
        transition(State.New, State.Starting);
        onStartup();
        transition(State.Starting, State.Running);
    }

    /**
     * Override this method to perform custom session tear down. Invoked by {@link #shutdown()}.
     * Default implementation does nothing.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onShutdown() {
        // Do nothing by default.
    }

    /**
     * Only a Running session can be shut down, so a second shutdown call throws rather than
     * repeating onShutdown.
     */
    final void shutdown() {
        transition(State.Running, State.Stopping);
        onShutdown();
        transition(State.Stopping, State.Stopped);
    }

    /**
     * Invalidates the session; that is, removes it from the session manager and then shuts it down. This method will
     * only succeed if this instance is actually the one associated with its ID; otherwise, this method silently has
     * no effect.
     */
    public void invalidate() {
        // Removal is by identity, so a stale instance cannot evict a newer session that shares its
        // ID; only the thread that wins the removal runs shutdown.
        if (manager.removeSession(id, this)) {
            shutdown();
        }
    }

    @Override
    public boolean isValid() {
        // Starting and Stopping count as invalid, so a session is unusable while its hooks run.
        return state.get() == State.Running;
    }
}
