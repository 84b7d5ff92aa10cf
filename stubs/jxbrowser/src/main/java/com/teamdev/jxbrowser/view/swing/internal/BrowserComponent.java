// Stand-in for the engine's Swing component that shows a browser inside a BrowserView.
package com.teamdev.jxbrowser.view.swing.internal;

import javax.swing.JComponent;

/**
 * What a BrowserView puts in its centre to show the browser.
 */
public interface BrowserComponent {

    JComponent asComponent();

    void enableDragAndDrop();

    void disableDragAndDrop();

    void setEnabledExternalDrag(boolean enabled);
}
