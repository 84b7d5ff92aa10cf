// Stand-in for the engine's default OpenFolderCallback of a Swing BrowserView: asks for the
// folder in a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.OpenFolderCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultOpenFolderCallback implements OpenFolderCallback {

    private final BrowserView view;

    public DefaultOpenFolderCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser(params.suggestedDirectory());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.open(chooser.getSelectedFile().toPath());
            } else {
                action.cancel();
            }
        });
    }
}
