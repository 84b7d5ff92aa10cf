// Stand-in for the engine's entry of a browser's navigation history.
package com.teamdev.jxbrowser.navigation;

/**
 * A page in the navigation history.
 */
public interface NavigationEntry {

    String url();

    String title();
}
