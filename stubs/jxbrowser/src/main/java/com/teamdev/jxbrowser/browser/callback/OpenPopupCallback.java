// Stand-in for the engine's callback that shows a pop-up that has been created.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.callback.SyncCallback;
import com.teamdev.jxbrowser.ui.Rect;

/**
 * A pop-up browser has been created and is to be shown.
 */
public interface OpenPopupCallback extends BrowserCallback, SyncCallback<OpenPopupCallback.Params, OpenPopupCallback.Response> {

    interface Params {
        Browser popupBrowser();

        Rect initialBounds();
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
