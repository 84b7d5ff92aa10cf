// Stand-in for the engine's default SavePasswordCallback of a Swing BrowserView: asks in a dialog
// whether to save the password.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultSavePasswordCallback implements SavePasswordCallback {

    private final BrowserView view;

    public DefaultSavePasswordCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            Object[] options = {"Save", "Not now", "Never"};
            int answer = JOptionPane.showOptionDialog(view, "Save the password for " + params.url() + "?",
                "Save Password", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (answer == 0) {
                action.save();
            } else if (answer == 2) {
                action.neverSave();
            } else {
                action.dontSave();
            }
        });
    }
}
