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
        synchronized (this) {
            if (running) {
                return;
            }
            onStartup();
            running = true;
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            onShutdown();
        }
    }

    /**
     * @return true between a completed {@link #startup()} and the next {@link #shutdown()}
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
