/*
 * Holds the live status of one task run: identity fields copied from the task record and type at
 * construction, plus mutable progress data (start time, current and previous state, message,
 * completion percent) and an optional saved suspend state. The object only stores values; the code
 * that drives the task sets each one separately and nothing here keeps them consistent with each
 * other. It is Serializable, so every field, including the suspend state model, travels with it
 * when serialized.
 */
package com.garvozo.ignition.gateway.tasks;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

public class PersistentTaskExecution implements TaskStatus, Serializable {
    /**
     * Execution UUID passed in by the creator; no getter here exposes it.
     */
    UUID id;
    Long taskRecordId;
    TaskType type;
    String name;
    boolean isOneShot;

    Date startDate = null;
    TaskState previousState = null;
    /**
     * A new execution reports Scheduled until setState is called.
     */
    TaskState currentState = TaskState.Scheduled;
    String currentMessage="";
    double currentPct=0d;

    /**
     * Saved task-specific progress for a suspended run; null until setSuspendState is called.
     */
    Task.TaskStateModel suspendState = null;

    public PersistentTaskExecution(UUID id, TaskType type, boolean isOneShot, GatewayTaskRecord record) {
        this.id = id;
        this.taskRecordId = record.getId();
        name = record.getName();
        this.type = type;
        this.isOneShot = isOneShot;
    }

    /**
     * Returns the task record's id taken from the record at construction, not the execution UUID.
     */
    public Long getId() {
        return taskRecordId;
    }

    public TaskType getTaskType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isOneShot() {
        return isOneShot;
    }

    public String getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(String currentMessage) {
        this.currentMessage = currentMessage;
    }

    public double getCurrentCompletionPercent() {
        return currentPct;
    }

    public void setCompletionPercent(double completePct) {
        this.currentPct = completePct;
    }

    public Date getStartTime() {
        return startDate;
    }

    public void setStartTime(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public TaskState getState() {
        return currentState;
    }

    /**
     * Protected, so only subclasses and this package can change the state; the previous state is
     * not updated here and must be set separately.
     */
    protected void setState(TaskState state) {
        currentState = state;
    }

    @Override
    public Optional<TaskState> getPreviousState() {
        // Empty until setPreviousState is called with a non-null value.
        return Optional.ofNullable(previousState);
    }

    public void setPreviousState(TaskState previousState) {
        this.previousState = previousState;
    }

    public Task.TaskStateModel getSuspendState() {
        return suspendState;
    }

    public void setSuspendState(Task.TaskStateModel suspendState) {
        this.suspendState = suspendState;
    }
}
