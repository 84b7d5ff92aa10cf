package com.garvozo.ignition.common.gui.progress;

/**
 * Thrown by a task that stops because its progress listener reported it canceled.
 */
public class TaskCancellationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave task code that has no throws clauses.
     */
    public TaskCancellationException() {
        super("The task was canceled.");
    }
}
