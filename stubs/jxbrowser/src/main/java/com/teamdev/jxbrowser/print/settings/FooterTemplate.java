// Stand-in for the engine's print setting "FooterTemplate": the page footer.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the page footer; the setters return the settings for chaining.
 */
public interface FooterTemplate<T extends PrintSettings> {

    T footer(String footer);

    String footer();
}
