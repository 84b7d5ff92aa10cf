/*
 * Read-only view of one task's type, current and previous state, message, completion percent and
 * start time.
 */
package com.garvozo.ignition.gateway.tasks;

import java.util.Date;
import java.util.Optional;

public interface TaskStatus {
    Long getId();

    TaskType getTaskType();

    TaskState getState();
    Optional<TaskState> getPreviousState();

    String getName();
    String getCurrentMessage();
    
    double getCurrentCompletionPercent();

    Date getStartTime();

    boolean isOneShot();
}
