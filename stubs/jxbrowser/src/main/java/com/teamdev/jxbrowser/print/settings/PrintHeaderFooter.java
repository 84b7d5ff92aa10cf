// Stand-in for the engine's print setting "PrintHeaderFooter": printing headers and footers.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have printing headers and footers; the setters return the settings for chaining.
 */
public interface PrintHeaderFooter<T extends PrintSettings> {

    T enablePrintingHeaderFooter();

    T disablePrintingHeaderFooter();

    boolean isPrintingHeaderFooterEnabled();
}
