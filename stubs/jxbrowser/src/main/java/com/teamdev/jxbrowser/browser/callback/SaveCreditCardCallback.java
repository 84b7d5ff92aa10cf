// Stand-in for the engine's callback SaveCreditCardCallback: the user submitted a credit card the browser could save.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The user submitted a credit card the browser could save. The answer is given through the action.
 */
public interface SaveCreditCardCallback extends BrowserCallback, AsyncCallback<SaveCreditCardCallback.Params, SaveCreditCardCallback.Action> {

    interface Params {

    }

    interface Action {
        void save();
        void dontSave();
        void neverSave();
    }
}
