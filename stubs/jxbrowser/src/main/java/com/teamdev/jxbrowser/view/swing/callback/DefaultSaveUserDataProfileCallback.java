// Stand-in for the engine's default SaveUserDataProfileCallback of a Swing BrowserView: asks in a
// dialog whether to save the address.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SaveUserDataProfileCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultSaveUserDataProfileCallback implements SaveUserDataProfileCallback {

    private final BrowserView view;

    public DefaultSaveUserDataProfileCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Save the address?", "Save Address", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.save();
            } else {
                action.dontSave();
            }
        });
    }
}
