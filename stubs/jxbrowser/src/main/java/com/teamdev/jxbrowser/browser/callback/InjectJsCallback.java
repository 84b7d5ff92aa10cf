// Stand-in for the engine's callback run when a frame's document is created, before its scripts:
// the place to add Java objects to the page.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.SyncCallback;
import com.teamdev.jxbrowser.frame.Frame;

/**
 * A frame's scripting context has been created.
 */
public interface InjectJsCallback extends BrowserCallback, SyncCallback<InjectJsCallback.Params, InjectJsCallback.Response> {

    interface Params {
        Frame frame();
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
