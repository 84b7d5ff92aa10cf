// Stand-in for the engine's default SaveFileCallback of a Swing BrowserView: asks for the target
// in a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SaveFileCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultSaveFileCallback implements SaveFileCallback {

    private final BrowserView view;

    public DefaultSaveFileCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser(params.suggestedDirectory());
            chooser.setSelectedFile(new File(params.suggestedDirectory(), params.suggestedFileName()));
            if (chooser.showSaveDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.save(chooser.getSelectedFile().toPath());
            } else {
                action.cancel();
            }
        });
    }
}
