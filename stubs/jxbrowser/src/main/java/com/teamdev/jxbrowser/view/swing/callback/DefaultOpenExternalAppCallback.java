// Stand-in for the engine's default OpenExternalAppCallback of a Swing BrowserView: asks in a
// confirmation dialog whether to open the application.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.OpenExternalAppCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultOpenExternalAppCallback implements OpenExternalAppCallback {

    private final BrowserView view;

    public DefaultOpenExternalAppCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Open " + params.url() + "?", "Open Application",
                JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.open();
            } else {
                action.cancel();
            }
        });
    }
}
