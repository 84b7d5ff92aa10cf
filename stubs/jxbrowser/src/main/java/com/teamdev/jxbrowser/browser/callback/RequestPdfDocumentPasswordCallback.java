// Stand-in for the engine's callback RequestPdfDocumentPasswordCallback: a PDF document needs its password to be shown.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * A PDF document needs its password to be shown. The answer is given through the action.
 */
public interface RequestPdfDocumentPasswordCallback extends BrowserCallback, AsyncCallback<RequestPdfDocumentPasswordCallback.Params, RequestPdfDocumentPasswordCallback.Action> {

    interface Params {

    }

    interface Action {
        void password(String password);
        void cancel();
    }
}
