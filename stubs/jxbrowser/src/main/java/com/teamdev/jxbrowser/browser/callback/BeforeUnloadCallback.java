// Stand-in for the engine's callback BeforeUnloadCallback: the page asks whether the user really wants to leave it.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks whether the user really wants to leave it. The answer is given through the action.
 */
public interface BeforeUnloadCallback extends BrowserCallback, AsyncCallback<BeforeUnloadCallback.Params, BeforeUnloadCallback.Action> {

    interface Params {
        String title();
        String message();
    }

    interface Action {
        void leave();
        void stay();
    }
}
