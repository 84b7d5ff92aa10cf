// Stand-in for the engine's default BeforeFormRepostCallback of a Swing BrowserView: asks in a
// confirmation dialog whether to send the form again.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.BeforeFormRepostCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultBeforeFormRepostCallback implements BeforeFormRepostCallback {

    private final BrowserView view;

    public DefaultBeforeFormRepostCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Send the form again?", "Confirm Form Resubmission",
                JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.repost();
            } else {
                action.cancel();
            }
        });
    }
}
