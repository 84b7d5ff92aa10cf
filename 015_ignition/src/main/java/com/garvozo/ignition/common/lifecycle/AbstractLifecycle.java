package com.garvozo.ignition.common.lifecycle;

/**
 * Base {@link Lifecycle} that keeps track of whether it is running, so {@link #onStartup()} and
 * {@link #onShutdown()} run once per start and stop: starting a running object or stopping a stopped one does
 * nothing. Transitions are made under the object's monitor.
 */
public abstract class AbstractLifecycle implements Lifecycle {

    private boolean running;

    @Override
    public void startup() {
        // onStartup and onShutdown run holding the monitor, so isRunning on another thread waits
        // until they return.
        synchronized (this) {
            if (running) {
                return;
            }
            // Running from the start of onStartup(), so what it starts may already call the
            // object's own members that check isRunning().
            running = true;
            try {
                onStartup();
            } catch (Throwable t) {
                running = false;
                throw t;
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if (!running) {
                return;
            }
            // Cleared first, so if onShutdown throws, the object still counts as stopped and a
            // later startup runs again.
            running = false;
            onShutdown();
        }
    }

    /**
     * @return true from the start of {@link #startup()} (unless it fails) until the next {@link #shutdown()}
     */
    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    /**
     * Does the work of starting. If it throws, the object stays stopped.
     */
    protected abstract void onStartup();

    /**
     * Does the work of stopping.
     */
    protected abstract void onShutdown();
}
