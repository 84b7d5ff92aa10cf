// Stand-in for the engine's print setting "HeaderTemplate": the page header.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the page header; the setters return the settings for chaining.
 */
public interface HeaderTemplate<T extends PrintSettings> {

    T header(String header);

    String header();
}
