// Stand-in for the engine's base of the Swing context menu of a browser view.
package com.teamdev.jxbrowser.view.swing.internal.menu;

import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A context menu shown as a Swing pop-up menu at the place the user asked for it; closing it
 * without a choice closes the callback's action.
 */
public abstract class ContextMenu {

    private final BrowserView parent;
    private final ShowContextMenuCallback.Params params;
    private final ShowContextMenuCallback.Action callback;

    protected ContextMenu(BrowserView parent, ShowContextMenuCallback.Params params,
                          ShowContextMenuCallback.Action callback) {
        this.parent = parent;
        this.params = params;
        this.callback = callback;
    }

    protected ShowContextMenuCallback.Params params() {
        return params;
    }

    protected ShowContextMenuCallback.Action callback() {
        return callback;
    }

    /**
     * Fills the menu.
     */
    protected abstract void initialize(JPopupMenu popupMenu);

    public void show() {
        SwingUtilities.invokeLater(() -> {
            JPopupMenu popupMenu = new JPopupMenu();
            initialize(popupMenu);
            if (popupMenu.getComponentCount() == 0) {
                callback.close();
                return;
            }
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    if (!callback.isClosed()) {
                        callback.close();
                    }
                }
            });
            Point location = params.location();
            popupMenu.show(parent, location.x(), location.y());
        });
    }
}
