// Stand-in for the engine's default AlertCallback of a Swing BrowserView: shows the alert in a
// message dialog.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.AlertCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultAlertCallback implements AlertCallback {

    private final BrowserView view;

    public DefaultAlertCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(view, params.message(), params.title(), JOptionPane.PLAIN_MESSAGE);
            action.ok();
        });
    }
}
