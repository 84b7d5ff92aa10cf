// Stand-in for the engine's default PrintCallback of a Swing BrowserView: shows the print preview.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.PrintCallback;

public final class DefaultPrintCallback implements PrintCallback {

    @Override
    public void on(Params params, Action action) {
        action.showPrintPreview();
    }
}
