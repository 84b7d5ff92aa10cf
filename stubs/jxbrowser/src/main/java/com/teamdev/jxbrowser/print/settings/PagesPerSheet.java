// Stand-in for the engine's print setting "PagesPerSheet": the pages per sheet.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the pages per sheet; the setters return the settings for chaining.
 */
public interface PagesPerSheet<T extends PrintSettings> {

    T pagesPerSheet(com.teamdev.jxbrowser.print.PagesPerSheet pagesPerSheet);

    com.teamdev.jxbrowser.print.PagesPerSheet pagesPerSheet();
}
