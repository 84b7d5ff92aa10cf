package com.garvozo.ignition.gateway.clientcomm.progress;

import com.garvozo.ignition.common.gui.progress.ProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.util.List;

/**
 * A way to export a UI prompt for progress on an arbitrary Ignition-managed background task.
 */
public interface GatewayProgressManager extends ProgressManager {
    /**
     * Run an {@link GatewayProgressRunnable}. A progress dialog with
     * a progress bar and a Cancel button will be displayed in Designer with the
     * specified title. Changes to the progress bar and its label are reported to
     * the provided {@link TaskProgressListener}. The operation is cancelled if the
     * Cancel button is used. The Cancel button is disabled once the operation
     * completes successfully or is cancelled prior to completion.
     *
     * @param displayName The title to use for the progress dialog.
     * @param gxr    A {@link GatewayProgressRunnable} to run.
     * @return An ID for this task.
     */
    String runAsyncTask(String displayName, GatewayProgressRunnable gxr);


    /**
     * Run an {@link GatewayProgressRunnable}. A progress dialog with
     * a progress bar and a Cancel button will be displayed in Designer with a
     * title equal to the task's {@link Object#toString()}. Changes to the
     * progress bar and its label are conveyed to the provided
     * {@link TaskProgressListener}. The operation is cancelled if the Cancel job
     * button is used. The Cancel button is disabled once the operation completes
     * successfully or is cancelled prior to completion.
     *
     * @param gxr An {@link GatewayProgressRunnable} to run.
     * @return An ID for this task. Note the ID may be 'null' on unsupported platforms.
     */
    String runAsyncTask(GatewayProgressRunnable gxr);


    /**
     * Removes the provided task from the queue. Note this will not work if the task is NOT pending. Tasks that have
     * started will be flagged as 'cancelled' when they next access the {@link TaskProgressListener} mechanism.
     *
     * @param taskId The task ID to cancel.
     */
    void cancelTask(String taskId);


    /**
     * Returns a {@link TaskProgressListener} which may be associated with a native Ignition
     * {@link Runnable}.
     *
     * @return A {@link TaskProgressListener} associated with the current thread.
     */
    TaskProgressListener getProgressListenerForThread();


    /**
     * Set a {@link TaskProgressListener} on the current thread-task.
     *
     * @param listener A {@link TaskProgressListener} to associate with the current thread.
     */
    void setProgressListenerForThread(TaskProgressListener listener);

    /**
     * Returns progress state entries; this interface fixes neither their order nor which tasks are
     * included, so callers should rely on neither.
     */
    List<TaskProgressState> getState();
}
