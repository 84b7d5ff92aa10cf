// Stand-in for the engine's callback that decides whether a pop-up the page opens is created.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.SyncCallback;

/**
 * The page opens a pop-up; the response says whether it is created.
 */
public interface CreatePopupCallback extends BrowserCallback, SyncCallback<CreatePopupCallback.Params, CreatePopupCallback.Response> {

    interface Params {
        String targetUrl();
    }

    /**
     * Create the pop-up, or suppress it.
     */
    enum Response {
        CREATE,
        SUPPRESS;

        public static Response create() {
            return CREATE;
        }

        public static Response suppress() {
            return SUPPRESS;
        }
    }
}
