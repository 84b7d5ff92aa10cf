// Stand-in for the engine's print setting "PageMargins": the page margins.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the page margins; the setters return the settings for chaining.
 */
public interface PageMargins<T extends PrintSettings> {

    T pageMargins(com.teamdev.jxbrowser.print.PageMargins pageMargins);

    com.teamdev.jxbrowser.print.PageMargins pageMargins();
}
