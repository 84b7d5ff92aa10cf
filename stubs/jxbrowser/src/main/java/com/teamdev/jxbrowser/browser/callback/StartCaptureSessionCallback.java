// Stand-in for the engine's callback StartCaptureSessionCallback: the page asks to capture the screen or a window.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks to capture the screen or a window. The answer is given through the action.
 */
public interface StartCaptureSessionCallback extends BrowserCallback, AsyncCallback<StartCaptureSessionCallback.Params, StartCaptureSessionCallback.Action> {

    interface Params {

    }

    interface Action {
        void cancel();
    }
}
