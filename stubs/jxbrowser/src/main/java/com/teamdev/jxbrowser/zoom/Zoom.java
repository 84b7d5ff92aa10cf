// Stand-in for the engine's zoom of a browser's page.
package com.teamdev.jxbrowser.zoom;

/**
 * The zoom of a browser's page.
 */
public interface Zoom {

    void enable();

    void disable();

    boolean isEnabled();
}
