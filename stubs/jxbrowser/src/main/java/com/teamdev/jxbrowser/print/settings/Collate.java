// Stand-in for the engine's print setting "Collate": collate printing.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have collate printing; the setters return the settings for chaining.
 */
public interface Collate<T extends PrintSettings> {

    T enableCollatePrinting();

    T disableCollatePrinting();

    boolean isCollatePrintingEnabled();
}
