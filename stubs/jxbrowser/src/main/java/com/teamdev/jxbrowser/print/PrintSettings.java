// Stand-in for the engine's print settings of a print job.
package com.teamdev.jxbrowser.print;

/**
 * The settings of a print job; applied when the job starts.
 */
public interface PrintSettings {

    /**
     * Applies the settings changed so far.
     */
    void apply();
}
