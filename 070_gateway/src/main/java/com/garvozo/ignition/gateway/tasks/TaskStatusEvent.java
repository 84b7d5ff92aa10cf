package com.garvozo.ignition.gateway.tasks;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * An event a task reports about its work through {@link TaskContext#reportStatusEvent}: which task,
 * when, how serious, on what target, with a message and detail. The task manager keeps these in
 * the task event log ({@link TaskStatusEventRecord}) and shows them in the task history.
 */
public class TaskStatusEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How serious the event is.
     */
    public enum Level {
        Info,
        Warning,
        Error
    }

    /**
     * All fields start null and may stay null; equals and hashCode accept null fields.
     */
    private String taskName;
    private Date timestamp;
    private Level level;
    private String target;
    private String message;
    private String detail;
    private String taskType;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * Events are equal when all their fields are, so an event read back from the log matches the
     * one that was reported.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaskStatusEvent that)) {
            return false;
        }
        // Timestamps compare to the millisecond through Date.equals. Level compares by identity,
        // which is enough for enum constants.
        return Objects.equals(taskName, that.taskName)
            && Objects.equals(timestamp, that.timestamp)
            && level == that.level
            && Objects.equals(target, that.target)
            && Objects.equals(message, that.message)
            && Objects.equals(detail, that.detail)
            && Objects.equals(taskType, that.taskType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A setter changes the hash, so an event must not be
        // changed while it is a key in a hash-based collection.
        return Objects.hash(taskName, timestamp, level, target, message, detail, taskType);
    }
}
