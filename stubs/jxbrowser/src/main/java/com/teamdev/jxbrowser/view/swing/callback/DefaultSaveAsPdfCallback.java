// Stand-in for the engine's default SaveAsPdfCallback of a Swing BrowserView: asks for the PDF
// file in a file chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SaveAsPdfCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class DefaultSaveAsPdfCallback implements SaveAsPdfCallback {

    private final BrowserView view;

    public DefaultSaveAsPdfCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(params.suggestedFileName()));
            if (chooser.showSaveDialog(view) == JFileChooser.APPROVE_OPTION) {
                action.save(chooser.getSelectedFile().toPath());
            } else {
                action.cancel();
            }
        });
    }
}
