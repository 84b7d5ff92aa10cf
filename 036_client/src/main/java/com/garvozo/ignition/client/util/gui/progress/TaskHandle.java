package com.garvozo.ignition.client.util.gui.progress;

import java.util.concurrent.TimeoutException;

/**
 * A handle to a task that is actically executing in the background.
 */
public interface TaskHandle {

    /**
     * Get the unique ID of this task.
     *
     * @return The unique task id.
     */
    public String getUid();

    /**
     * Tell the executing operation to stop based on whatever logic is necessary.
     */
    public void cancel();

    /**
     * Wait until a result is returned from the code that is executing this task. If the result of the task is an
     * exception then it will be thrown by the wait method (any exception thrown while running the task will be
     * propagated to this caller).
     *
     * @param timeout The amount of time to wait (in milliseconds)
     * @return The received data
     * @throws TimeoutException If the timeout was exceeded
     * @throws Exception        If a response is received that can be either processed as a normal response or an error
     *                          response
     */
    public Object waitForResult(int timeout) throws TimeoutException, Exception;

}
