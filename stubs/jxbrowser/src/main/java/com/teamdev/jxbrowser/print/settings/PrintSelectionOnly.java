// Stand-in for the engine's print setting "PrintSelectionOnly": printing the selection only.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have printing the selection only; the setters return the settings for chaining.
 */
public interface PrintSelectionOnly<T extends PrintSettings> {

    T enablePrintingSelectionOnly();

    T disablePrintingSelectionOnly();

    boolean isPrintingSelectionOnlyEnabled();
}
