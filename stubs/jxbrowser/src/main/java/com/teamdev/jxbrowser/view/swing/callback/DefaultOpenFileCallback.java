// Stand-in for the engine's default OpenFileCallback of a Swing BrowserView: asks for the file in
// a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultOpenFileCallback implements OpenFileCallback {

    private final BrowserView view;

    public DefaultOpenFileCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser(params.suggestedDirectory());
            if (!params.acceptableExtensions().isEmpty()) {
                chooser.setFileFilter(FileFilters.of(params.filterDescription(), params.acceptableExtensions()));
                chooser.setAcceptAllFileFilterUsed(params.acceptAll());
            }
            if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.open(chooser.getSelectedFile().toPath());
            } else {
                action.cancel();
            }
        });
    }
}
