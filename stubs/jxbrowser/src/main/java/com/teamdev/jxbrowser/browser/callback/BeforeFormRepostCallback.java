// Stand-in for the engine's callback BeforeFormRepostCallback: a reload would send a form again.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * A reload would send a form again. The answer is given through the action.
 */
public interface BeforeFormRepostCallback extends BrowserCallback, AsyncCallback<BeforeFormRepostCallback.Params, BeforeFormRepostCallback.Action> {

    interface Params {

    }

    interface Action {
        void repost();
        void cancel();
    }
}
