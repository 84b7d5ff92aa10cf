// Stand-in for the engine's default StartDownloadCallback of a Swing BrowserView: asks for the
// target file in a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultStartDownloadCallback implements StartDownloadCallback {

    private final BrowserView view;

    public DefaultStartDownloadCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(params.download().target().suggestedFileName()));
            if (chooser.showSaveDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.download(chooser.getSelectedFile().toPath());
            } else {
                action.cancel();
            }
        });
    }
}
