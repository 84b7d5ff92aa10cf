package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * The context a task operates in, contains methods the task can use to report information about its current state,
 * for example the current completion percentage, or a status message to update the UI.
 */
public interface TaskContext {
    /**
     * These calls feed the status that TaskStatus exposes to the UI.
     */
    void updateStatusMessage(String message);

    void updateCompletionPercent(double percent);

    GatewayContext getGatewayContext();
    
    /**
     * Pairs with Task.resume; the TaskManager decides when resumption happens.
     */
    void resumeTask();

    void yieldExecution();

    /**
     * Reports a status event for the task.
     * @param event non-null status notification record
     */
    void reportStatusEvent(TaskStatusEvent event);
}
