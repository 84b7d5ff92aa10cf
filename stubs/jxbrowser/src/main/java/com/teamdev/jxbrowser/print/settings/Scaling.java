// Stand-in for the engine's print setting "Scaling": the scaling.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the scaling; the setters return the settings for chaining.
 */
public interface Scaling<T extends PrintSettings> {

    T scaling(com.teamdev.jxbrowser.print.Scaling scaling);

    com.teamdev.jxbrowser.print.Scaling scaling();
}
