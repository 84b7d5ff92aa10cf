// Stand-in for the engine's default UpdatePasswordCallback of a Swing BrowserView: asks in a
// dialog whether to update the password.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.UpdatePasswordCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultUpdatePasswordCallback implements UpdatePasswordCallback {

    private final BrowserView view;

    public DefaultUpdatePasswordCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Update the saved password for " + params.url() + "?",
                "Update Password", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.update();
            } else {
                action.dontUpdate();
            }
        });
    }
}
