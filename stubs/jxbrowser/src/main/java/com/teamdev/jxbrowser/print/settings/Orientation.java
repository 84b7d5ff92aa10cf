// Stand-in for the engine's print setting "Orientation": the page orientation.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the page orientation; the setters return the settings for chaining.
 */
public interface Orientation<T extends PrintSettings> {

    T orientation(com.teamdev.jxbrowser.print.Orientation orientation);

    com.teamdev.jxbrowser.print.Orientation orientation();
}
