// Stand-in for the engine's print setting "PaperSize": the paper size.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the paper size; the setters return the settings for chaining.
 */
public interface PaperSize<T extends PrintSettings> {

    T paperSize(com.teamdev.jxbrowser.print.PaperSize paperSize);

    com.teamdev.jxbrowser.print.PaperSize paperSize();
}
