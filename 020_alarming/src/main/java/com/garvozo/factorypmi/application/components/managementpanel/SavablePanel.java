package com.garvozo.factorypmi.application.components.managementpanel;

/**
 * An editor of an {@link AbstractManagerPanel} whose changes are saved with the panel's save button.
 */
public interface SavablePanel {

    /**
     * Saves the editor's changes, possibly in the background, and reports the outcome to the
     * context when done.
     */
    void save(SaveContext context);

    /**
     * Receives the outcome of a {@link #save}.
     */
    interface SaveContext {

        /**
         * Exactly one of these must be called for each save, from any thread. The manager panel
         * keeps its save button disabled until then.
         */
        void saveFinishedSuccessfully();

        void saveFinishedWithError(Exception ex);
    }
}
