// Stand-in for the engine's bridge between a view and the platform's accessibility tree.
package com.teamdev.jxbrowser.browser.internal;

/**
 * Joins the browser's accessibility tree to the native view that shows it.
 */
public abstract class AccessibilityNode {

    /**
     * Adds the browser's tree under the native view.
     */
    public abstract void add(long parentViewId, long viewId);

    public abstract void remove();
}
