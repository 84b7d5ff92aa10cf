// Stand-in for the engine's callback SelectColorCallback: the page asks the user to choose a colour.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user to choose a colour. The answer is given through the action.
 */
public interface SelectColorCallback extends BrowserCallback, AsyncCallback<SelectColorCallback.Params, SelectColorCallback.Action> {

    interface Params {
        com.teamdev.jxbrowser.ui.Color defaultColor();
    }

    interface Action {
        void select(com.teamdev.jxbrowser.ui.Color color);
        void cancel();
    }
}
