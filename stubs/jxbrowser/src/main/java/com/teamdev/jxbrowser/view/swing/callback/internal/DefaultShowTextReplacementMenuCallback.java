// Stand-in for the engine's default ShowTextReplacementMenuCallback of a Swing BrowserView: offers
// the replacements in a pop-up menu.
package com.teamdev.jxbrowser.view.swing.callback.internal;

import com.teamdev.jxbrowser.browser.callback.internal.ShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class DefaultShowTextReplacementMenuCallback implements ShowTextReplacementMenuCallback {

    private final BrowserView view;

    public DefaultShowTextReplacementMenuCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JPopupMenu menu = new JPopupMenu();
            AtomicBoolean chosen = new AtomicBoolean();
            for (String replacement : params.replacements()) {
                JMenuItem item = new JMenuItem(replacement);
                item.addActionListener(e -> {
                    chosen.set(true);
                    action.replace(replacement);
                });
                menu.add(item);
            }
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    if (!chosen.get()) {
                        action.cancel();
                    }
                }
            });
            menu.show(view, params.bounds().x(), params.bounds().y() + params.bounds().height());
        });
    }
}
