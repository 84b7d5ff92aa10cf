package com.garvozo.ignition.common.script.message;

import org.python.core.PyObject;

/**
 * Handle for a pending reply that can be waited on, cancelled or given callbacks.
 */
public interface Request extends RequestWatcher {
    /**
     * @return the result once the request finishes
     * @throws Exception if the request failed or was interrupted
     */
    Object get() throws Exception;

    /**
     * Cancels the request and stops processing.
     */
    void cancel();
    /**
     * Waits for completion before answering.
     */
    Exception getError();

    /*
     * Methods for binding to watcher future later
     */
    void onSuccess(PyObject onSuccess);

    void onError(PyObject onError);
}
