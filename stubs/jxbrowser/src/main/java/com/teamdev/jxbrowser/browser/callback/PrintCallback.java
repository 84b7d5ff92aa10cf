// Stand-in for the engine's callback that decides how the page is printed.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks to be printed.
 */
public interface PrintCallback extends BrowserCallback, AsyncCallback<PrintCallback.Params, PrintCallback.Action> {

    interface Params {
        int pageCount();
    }

    interface Action {
        void showPrintPreview();

        void cancel();
    }
}
