package com.garvozo.ignition.common.gui.progress;

/**
 * Receives the progress of a long-running task: how many steps there are, how far along it is and what it is
 * doing.
 */
public interface ProgressListener {

    void setProgressMax(int max);

    /**
     * value counts steps toward the max given to setProgressMax.
     */
    void setProgress(int value);

    void setNote(String note);

    /**
     * @param indeterminate true when the task can not tell how far along it is
     */
    void setIndeterminate(boolean indeterminate);
}
