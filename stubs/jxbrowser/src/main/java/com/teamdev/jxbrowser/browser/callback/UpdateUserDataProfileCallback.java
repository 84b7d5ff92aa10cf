// Stand-in for the engine's callback UpdateUserDataProfileCallback: the user submitted a changed address or profile the browser could update.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user submitted a changed address or profile the browser could update. The answer is given through the action.
 */
public interface UpdateUserDataProfileCallback extends BrowserCallback, AsyncCallback<UpdateUserDataProfileCallback.Params, UpdateUserDataProfileCallback.Action> {

    interface Params {

    }

    interface Action {
        void update();
        void dontUpdate();
    }
}
