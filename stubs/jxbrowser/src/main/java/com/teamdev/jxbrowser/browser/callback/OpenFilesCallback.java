// Stand-in for the engine's callback OpenFilesCallback: the page asks the user to choose files to open.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user to choose files to open. The answer is given through the action.
 */
public interface OpenFilesCallback extends BrowserCallback, AsyncCallback<OpenFilesCallback.Params, OpenFilesCallback.Action> {

    interface Params {
        String filterDescription();
        java.util.List<String> acceptableExtensions();
    }

    interface Action {
        void open(java.nio.file.Path... files);
        void cancel();
    }
}
