// Stand-in for the engine's default RequestPdfDocumentPasswordCallback of a Swing BrowserView:
// asks for the password in a password dialog.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.RequestPdfDocumentPasswordCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public final class DefaultRequestPdfDocumentPasswordCallback implements RequestPdfDocumentPasswordCallback {

    private final BrowserView view;

    public DefaultRequestPdfDocumentPasswordCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JPasswordField field = new JPasswordField(20);
            int answer = JOptionPane.showConfirmDialog(view, field, "PDF Password", JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                action.password(new String(field.getPassword()));
            } else {
                action.cancel();
            }
        });
    }
}
