package com.garvozo.ignition.designer.model;

/**
 * Context provided to a module when registered via notifyProjectSaveStart. Provides
 * a method for the module to update an internal progress monitor.
 */
public interface SaveContext {
    /**
     * Sets the progress of this module while it saves out its resources.
     *
     * @param progress a number between 0 and 1 to indicate progress made.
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
