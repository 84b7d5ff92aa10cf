// Stand-in for the engine's default ConfirmCallback of a Swing BrowserView: asks in a
// confirmation dialog.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.ConfirmCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultConfirmCallback implements ConfirmCallback {

    private final BrowserView view;

    public DefaultConfirmCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, params.message(), params.title(), JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                action.ok();
            } else {
                action.cancel();
            }
        });
    }
}
