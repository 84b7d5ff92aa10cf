// Stand-in for the engine's callback AlertCallback: the page shows an alert.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page shows an alert. The answer is given through the action.
 */
public interface AlertCallback extends BrowserCallback, AsyncCallback<AlertCallback.Params, AlertCallback.Action> {

    interface Params {
        String title();
        String message();
    }

    interface Action {
        void ok();
    }
}
