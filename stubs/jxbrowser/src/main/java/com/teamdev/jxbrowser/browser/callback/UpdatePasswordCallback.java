// Stand-in for the engine's callback UpdatePasswordCallback: the user submitted a changed password the browser could update.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user submitted a changed password the browser could update. The answer is given through the action.
 */
public interface UpdatePasswordCallback extends BrowserCallback, AsyncCallback<UpdatePasswordCallback.Params, UpdatePasswordCallback.Action> {

    interface Params {
        String url();
        String login();
    }

    interface Action {
        void update();
        void dontUpdate();
    }
}
