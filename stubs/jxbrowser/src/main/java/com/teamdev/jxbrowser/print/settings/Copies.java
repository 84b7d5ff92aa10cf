// Stand-in for the engine's print setting "Copies": the number of copies.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the number of copies; the setters return the settings for chaining.
 */
public interface Copies<T extends PrintSettings> {

    T copies(int copies);

    int copies();
}
