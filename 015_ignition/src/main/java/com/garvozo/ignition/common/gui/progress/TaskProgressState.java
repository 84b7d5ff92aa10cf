/*
 * Holds a snapshot of one task's progress bar state (max, current value, indeterminate flag and
 * note) or, once finished, its result, keyed by a task ID. It is Serializable and is itself a
 * ProgressListener, so it can be filled through the listener setters and later replayed onto a
 * live listener with applyTo.
 */
package com.garvozo.ignition.common.gui.progress;

import java.io.Serializable;

/**
 * State of a current in-progress task.
 */
public class TaskProgressState implements Serializable, ProgressListener {

    private boolean indeterminant;
    private int max, value;
    private String note, taskID;
    private boolean finished = false;
    private Object result;


    public TaskProgressState(String uid) {
        this.taskID = uid;
    }

    public TaskProgressState(String taskId, boolean indeterminant, int max, int value, String note) {
        this.taskID = taskId;
        this.indeterminant = indeterminant;
        this.max = max;
        this.value = value;
        this.note = note;
    }

    /**
     * Builds a finished state: finished is true and result is set, while the progress fields keep
     * their defaults (0, false, null).
     */
    public TaskProgressState(String taskId, Object result) {
        this.taskID = taskId;
        this.finished = true;
        this.result = result;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getTaskUID() {
        return taskID;
    }

    public boolean isIndeterminant() {
        return indeterminant;
    }

    public void setIndeterminate(boolean bool) {
        indeterminant = bool;
    }

    public int getProgressMax() {
        return max;
    }

    public void setProgressMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return value;
    }

    public void setProgress(int progress) {
        this.value = progress;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Copies only the four progress fields; finished and result are not passed on. Max is sent
     * before the value so the listener has the new range when the value arrives.
     */
    public void applyTo(ProgressListener listener) {
        listener.setProgressMax(max);
        listener.setIndeterminate(indeterminant);
        listener.setProgress(value);
        listener.setNote(note);
    }

    @Override
    public String toString() {
        return String.format("TaskUpdateState[finished=%s, indeterminant=%s, value=%s, max=%s, note=%s, uid=%s]",
                finished, indeterminant, value, max, note, taskID);
    }
}
