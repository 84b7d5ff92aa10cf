// Stand-in for the engine's print setting "Fit": how a PDF page is fitted.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have how a PDF page is fitted; the setters return the settings for chaining.
 */
public interface Fit<T extends PrintSettings> {

    T fit(com.teamdev.jxbrowser.print.Fit fit);

    com.teamdev.jxbrowser.print.Fit fit();
}
