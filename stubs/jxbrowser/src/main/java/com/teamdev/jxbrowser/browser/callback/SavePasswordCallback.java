// Stand-in for the engine's callback SavePasswordCallback: the user submitted a password the browser could save.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user submitted a password the browser could save. The answer is given through the action.
 */
public interface SavePasswordCallback extends BrowserCallback, AsyncCallback<SavePasswordCallback.Params, SavePasswordCallback.Action> {

    interface Params {
        String url();
        String login();
    }

    interface Action {
        void save();
        void dontSave();
        void neverSave();
    }
}
