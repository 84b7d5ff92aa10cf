// Stand-in for the engine's default BeforeUnloadCallback of a Swing BrowserView: asks in a
// confirmation dialog whether to leave the page.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.BeforeUnloadCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultBeforeUnloadCallback implements BeforeUnloadCallback {

    private final BrowserView view;

    public DefaultBeforeUnloadCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, params.message(), params.title(), JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.leave();
            } else {
                action.stay();
            }
        });
    }
}
