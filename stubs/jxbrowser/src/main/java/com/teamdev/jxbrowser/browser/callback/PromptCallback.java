// Stand-in for the engine's callback PromptCallback: the page asks the user for a text.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user for a text. The answer is given through the action.
 */
public interface PromptCallback extends BrowserCallback, AsyncCallback<PromptCallback.Params, PromptCallback.Action> {

    interface Params {
        String title();
        String message();
        String text();
    }

    interface Action {
        void ok(String text);
        void cancel();
    }
}
