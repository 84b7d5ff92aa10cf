package com.garvozo.ignition.common.gui.progress;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Runs tasks for a scope (gateway, designer or client) and lets them report their progress.
 */
public interface ProgressManager {

    /**
     * @return the listener that the task running on the current thread reports its progress to. A
     * manager that keeps no listener per thread returns one that reports nowhere.
     */
    default TaskProgressListener getProgressListenerForThread() {
        // Returns a new instance on every call; it holds no state.
        return new DummyTaskProgressListener();
    }

    /**
     * Hands the result of the future to the handler once it completes successfully.
     *
     * @param owner the object on whose behalf the work runs, for managers that show it
     */
    default <T> void run(CompletableFuture<T> cf, Consumer<T> handler, Object owner) {
        // Only a successful completion reaches the handler; an exceptional completion skips it.
        // owner plays no part here.
        cf.thenAccept(handler);
    }
}
