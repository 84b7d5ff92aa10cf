package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

/**
 * An asynchronous task that will report it's progress. These tasks should be loosely built so that they can be used
 * for any number of purposes.
 */
public interface AsyncClientTask {

    /**
     * The human friendly name of the task that is displayed to the user.
     *
     * @return A human-friendly title.
     */
    public String getTaskTitle();

    /**
     * Whether this task can be safely cancel or not.
     *
     * @return <code>true</code> if this task should be cancelable by the user, <code>false</code> otherwise.
     */
    public boolean canCancel();

    /**
     * Runs this operation. All progress should be reported to the give {@link TaskProgressListener}.
     *
     * @param progressListener The listener to report progress too.
     * @throws Exception If the task cannot be run successfully. If this exception is thrown then it can be assumed that
     *                   no progress was made when running this task.
     */
    public void run(TaskProgressListener progressListener) throws Exception;
}
