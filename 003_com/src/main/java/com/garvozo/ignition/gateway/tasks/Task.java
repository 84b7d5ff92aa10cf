package com.garvozo.ignition.gateway.tasks;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Implementations are created per task record by TaskType.createInstance.
 */
public interface Task {
    UUID getId();

    /**
     * Runs the task. This is where actual work is done, like archiving data or whatever the task is for. When this
     * method exits the task is considered complete, so it might be called multiple times for an individual task if
     * it will be run on a schedule (See {@link ScheduleMode} and the TaskSettings).
     *
     * @param taskContext A TaskContext object that contains useful methods that can report back to the UI about a tasks
     *                    state and progress.
     */
    void run(TaskContext taskContext) throws Exception;

    /**
     * Optional.empty() indicates uninterruptible task.
     * @param timeoutMS how long to wait for the task to suspend
     */
    Optional<TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException;

    /**
     * The TaskManager is responsible for calling resume() at the appropriate time.
     * @param state the state previously returned by suspend()
     */
    void resume(TaskStateModel state);

    /**
     * Called by TaskManager to stop execution on a task, the intent to cancel comes from the user, triggered by a user
     * action. The manner in which processing is stopped is specific to the task type, some tasks may be killed
     * immediately, but things like archivers may need time to close and commit data to storage.
     */
    void cancel(long timeoutMS) throws TimeoutException, InterruptedException;
    
    /**
     * Returns a list of errors that were thrown running this task.
     * @return a list of errors thrown during execution
     */
    List<Throwable> getErrors();


    /**
     * Suspended state must be Serializable so that resume() can be given it later.
     */
    interface TaskStateModel extends Serializable {
    }
}
