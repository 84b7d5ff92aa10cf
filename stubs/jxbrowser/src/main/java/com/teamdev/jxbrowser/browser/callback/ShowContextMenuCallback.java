// Stand-in for the engine's callback that shows the page's context menu.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;
import com.teamdev.jxbrowser.menu.ContextMenuItem;
import com.teamdev.jxbrowser.ui.Point;

import java.util.List;

/**
 * The user asked for the context menu on the page.
 */
public interface ShowContextMenuCallback extends BrowserCallback, AsyncCallback<ShowContextMenuCallback.Params, ShowContextMenuCallback.Action> {

    interface Params {
        Point location();

        List<ContextMenuItem> extensionMenuItems();
    }

    interface Action {
        void select(ContextMenuItem item);

        void close();

        boolean isClosed();
    }
}
