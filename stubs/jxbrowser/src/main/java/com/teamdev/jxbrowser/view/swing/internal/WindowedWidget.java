// Stand-in for the engine's hardware-accelerated Swing surface of Windows and Linux (a native
// child window); see RenderWidget.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

public final class WindowedWidget extends RenderWidget {
    public WindowedWidget(BrowserWidget widget) {
        super(widget);
    }
}
