// Stand-in for the engine's callback OpenExternalAppCallback: a link asks to open an application outside the browser.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * A link asks to open an application outside the browser. The answer is given through the action.
 */
public interface OpenExternalAppCallback extends BrowserCallback, AsyncCallback<OpenExternalAppCallback.Params, OpenExternalAppCallback.Action> {

    interface Params {
        String url();
    }

    interface Action {
        void open();
        void cancel();
    }
}
