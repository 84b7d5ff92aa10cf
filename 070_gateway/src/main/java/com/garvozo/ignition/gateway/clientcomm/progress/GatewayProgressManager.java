package com.garvozo.ignition.gateway.clientcomm.progress;

import com.garvozo.ignition.common.gui.progress.ProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

/**
 * Gateway-side ProgressManager that runs tasks asynchronously, identifies each one by a string id
 * rather than a handle, and keeps a per-thread progress listener that callers can read or replace.
 */
public interface GatewayProgressManager extends ProgressManager {


    /**
     * Runs a task on the gateway and returns a unique task id.
     *
     * @param taskTitle    the title of the task.
     * @param taskRunnable the task to run.
     * @return a unique id identifying the task, will not change over the life of the task. Never null.
     */
    public abstract String runAsyncTask(String taskTitle, GatewayProgressRunnable taskRunnable);


    @Override
    public abstract TaskProgressListener getProgressListenerForThread();


    /**
     * A convenience function allowing the setting of a (non) progress listener for the current thread.
     *
     * @param listener a listener for logging/debugging info.
     */
    public abstract void setProgressListenerForThread(TaskProgressListener listener);
}
