package com.garvozo.ignition.client.launch;

import java.beans.PropertyChangeListener;

/**
 * Launching is a very procedural process, and so inherently involves several generic and
 * very coarse steps. Each step should provide a brief description of the tasks it is
 * about to (attempt to) complete and so be understandable to sophisticated, but
 * technically naive users.
 */
public interface LaunchStep {
    /**
     * The states a step moves through during a launch, from waiting, to running, to ending in a
     * fault or completing.
     */
    enum StepState {
        PENDING,
        RUNNING,
        FAULTED,
        COMPLETED
    }

    void addPropertyChangeListener(String key, PropertyChangeListener pcl);

    void addPropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(String key, PropertyChangeListener pcl);

    /**
     * A brief 1-line description of the purpose of this step.
     */
    String getDescription();

    /**
     * A human readable status message, which provides a more specific view into the
     * status of this step.
     */
    String getMessage();

    /**
     * When this returns true, the value from getProgress is not meaningful to display.
     */
    boolean isIndeterminate();

    /**
     * The current progress of this step.
     */
    int getProgress();

    void setIndeterminate(boolean indeterminate);

    void setProgress(int progress);

    void setMessage(String message);

    void setMessagef(String format, Object... args);

    void log(String pattern, Object... values);

    /**
     * @return the current execution state of this step.
     */
    StepState getState();

    /**
     * Explicitly sets the user-facing execution state of this step.
     */
    void setState(StepState state);

    /**
     * Performs the step's work. A thrown exception indicates that the step failed.
     */
    void run() throws Exception;
}
