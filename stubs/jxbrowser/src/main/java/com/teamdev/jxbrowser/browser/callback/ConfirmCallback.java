// Stand-in for the engine's callback ConfirmCallback: the page asks the user to confirm.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user to confirm. The answer is given through the action.
 */
public interface ConfirmCallback extends BrowserCallback, AsyncCallback<ConfirmCallback.Params, ConfirmCallback.Action> {

    interface Params {
        String title();
        String message();
    }

    interface Action {
        void ok();
        void cancel();
    }
}
