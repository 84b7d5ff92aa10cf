package com.garvozo.ignition.designer.model;

/**
 * Progress is a fraction, not a percentage: 0.5f means halfway.
 */
public interface SaveContext {

    /**
     * Sets the save progress.
     *
     * @param progress a value from zero to one inclusive.
     */
    void setProgress(float progress);

    /**
     * Allow module an opportunity to abort the save.
     *
     * @param ex an exception describing the reason for the cancellation. If null
     * no exception will be displayed.
     */
    void abort(Throwable ex);
}
