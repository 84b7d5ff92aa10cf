/*
 * Declares the gateway service for tasks, extending ExtensionPointManager. It registers task types
 * and looks them up by owner and type id, and it suspends, resumes, cancels and deletes tasks by
 * their Long ids. It also creates new task settings and reports task status and events.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.List;

public interface TaskManager extends ExtensionPointManager {
    List<TaskStatus> getTaskStatus();

    List<TaskStatusEvent> getTaskEvents();
    
    TaskStatus getTaskStatus(Long id);

    void registerTaskType(TaskType type);

    void unregisterTaskType(TaskType type);
    

    List<TaskType> getRegisteredTypes(boolean includePrivate);

    TaskType getType(String ownerId, String typeId);

    boolean suspendTask(Long taskId);

    boolean resumeTask(Long taskId);

    boolean cancelTask(Long taskId);

    void deleteTask(Long id);

    TaskSettings createNewTask(String ownerId, String taskId);
}
