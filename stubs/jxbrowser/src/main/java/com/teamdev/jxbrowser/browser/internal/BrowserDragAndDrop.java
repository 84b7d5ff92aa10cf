// Stand-in for the engine's drag and drop switches of a browser (kept locally).
package com.teamdev.jxbrowser.browser.internal;

/**
 * Whether the browser's page takes part in drag and drop, and takes drops from other programs.
 */
public final class BrowserDragAndDrop {

    private volatile boolean enabled = true;
    private volatile boolean externalDragEnabled = true;

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabledSync() {
        return enabled;
    }

    public void enableExternalDrag() {
        externalDragEnabled = true;
    }

    public void disableExternalDrag() {
        externalDragEnabled = false;
    }

    public boolean isExternalDragEnabledSync() {
        return externalDragEnabled;
    }
}
