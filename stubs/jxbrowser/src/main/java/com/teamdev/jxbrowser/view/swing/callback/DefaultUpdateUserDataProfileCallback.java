// Stand-in for the engine's default UpdateUserDataProfileCallback of a Swing BrowserView: asks in
// a dialog whether to update the address.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.UpdateUserDataProfileCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultUpdateUserDataProfileCallback implements UpdateUserDataProfileCallback {

    private final BrowserView view;

    public DefaultUpdateUserDataProfileCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Update the saved address?", "Update Address",
                JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.update();
            } else {
                action.dontUpdate();
            }
        });
    }
}
