// Stand-in for the engine's hardware-accelerated Swing surface of macOS (an IOSurface); see
// RenderWidget.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

public final class IoSurfaceRenderWidget extends RenderWidget {
    public IoSurfaceRenderWidget(BrowserWidget widget) {
        super(widget);
    }
}
