// Stand-in for the engine's print setting "ColorModel": the colour model.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the colour model; the setters return the settings for chaining.
 */
public interface ColorModel<T extends PrintSettings> {

    T colorModel(com.teamdev.jxbrowser.print.ColorModel colorModel);

    com.teamdev.jxbrowser.print.ColorModel colorModel();
}
