// Stand-in for the engine's print setting "PageRanges": the pages to print.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the pages to print; the setters return the settings for chaining.
 */
public interface PageRanges<T extends PrintSettings> {

    T pageRanges(java.util.Set<com.teamdev.jxbrowser.print.PageRange> pageRanges);

    T pageRanges(com.teamdev.jxbrowser.print.PageRange... pageRanges);

    java.util.Set<com.teamdev.jxbrowser.print.PageRange> pageRanges();
}
