// Stand-in for the engine's print setting "PrintBackgrounds": printing backgrounds.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have printing backgrounds; the setters return the settings for chaining.
 */
public interface PrintBackgrounds<T extends PrintSettings> {

    T enablePrintingBackgrounds();

    T disablePrintingBackgrounds();

    boolean isPrintingBackgroundsEnabled();
}
