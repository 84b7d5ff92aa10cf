// Stand-in for the engine's default PromptCallback of a Swing BrowserView: asks for the text in
// an input dialog.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.PromptCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DefaultPromptCallback implements PromptCallback {

    private final BrowserView view;

    public DefaultPromptCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            Object text = JOptionPane.showInputDialog(view, params.message(), params.title(),
                JOptionPane.QUESTION_MESSAGE, null, null, params.text());
            if (text != null) {
                action.ok(text.toString());
            } else {
                action.cancel();
            }
        });
    }
}
