// Stand-in for the engine's callback SaveUserDataProfileCallback: the user submitted an address or profile the browser could save.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user submitted an address or profile the browser could save. The answer is given through the action.
 */
public interface SaveUserDataProfileCallback extends BrowserCallback, AsyncCallback<SaveUserDataProfileCallback.Params, SaveUserDataProfileCallback.Action> {

    interface Params {

    }

    interface Action {
        void save();
        void dontSave();
    }
}
