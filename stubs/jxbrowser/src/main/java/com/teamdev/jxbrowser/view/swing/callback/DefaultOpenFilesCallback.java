// Stand-in for the engine's default OpenFilesCallback of a Swing BrowserView: asks for the files
// in a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultOpenFilesCallback implements OpenFilesCallback {

    private final BrowserView view;

    public DefaultOpenFilesCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            if (!params.acceptableExtensions().isEmpty()) {
                chooser.setFileFilter(FileFilters.of(params.filterDescription(), params.acceptableExtensions()));
            }
            if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.open(Arrays.stream(chooser.getSelectedFiles()).map(File::toPath).toArray(Path[]::new));
            } else {
                action.cancel();
            }
        });
    }
}
