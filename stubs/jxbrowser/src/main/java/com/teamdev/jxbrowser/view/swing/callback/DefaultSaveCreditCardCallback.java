// Stand-in for the engine's default SaveCreditCardCallback of a Swing BrowserView: asks in a
// dialog whether to save the card.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SaveCreditCardCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultSaveCreditCardCallback implements SaveCreditCardCallback {

    private final BrowserView view;

    public DefaultSaveCreditCardCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(view, "Save the credit card?", "Save Card", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                action.save();
            } else {
                action.dontSave();
            }
        });
    }
}
