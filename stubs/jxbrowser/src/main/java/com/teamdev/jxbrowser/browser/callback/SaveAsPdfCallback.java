// Stand-in for the engine's callback SaveAsPdfCallback: the user prints the page to a PDF file, which needs a location.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user prints the page to a PDF file, which needs a location. The answer is given through the action.
 */
public interface SaveAsPdfCallback extends BrowserCallback, AsyncCallback<SaveAsPdfCallback.Params, SaveAsPdfCallback.Action> {

    interface Params {
        String suggestedFileName();
    }

    interface Action {
        void save(java.nio.file.Path file);
        void cancel();
    }
}
