// Stand-in for the engine's off-screen Swing surface (the page drawn with Graphics2D); see
// RenderWidget.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

public final class Graphics2dRenderWidget extends RenderWidget {
    public Graphics2dRenderWidget(BrowserWidget widget) {
        super(widget);
    }
}
