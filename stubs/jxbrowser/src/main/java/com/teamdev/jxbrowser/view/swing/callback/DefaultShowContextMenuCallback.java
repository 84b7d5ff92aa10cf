// Stand-in for the engine's default ShowContextMenuCallback of a Swing BrowserView: shows the
// context menu as a Swing pop-up menu.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.internal.menu.DefaultContextMenu;

public final class DefaultShowContextMenuCallback implements ShowContextMenuCallback {

    private final BrowserView view;

    public DefaultShowContextMenuCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        new DefaultContextMenu(view, params, action).show();
    }
}
