// Stand-in for the engine's callback OpenFileCallback: the page asks the user to choose a file to open.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user to choose a file to open. The answer is given through the action.
 */
public interface OpenFileCallback extends BrowserCallback, AsyncCallback<OpenFileCallback.Params, OpenFileCallback.Action> {

    interface Params {
        boolean acceptAll();
        String filterDescription();
        java.util.List<String> acceptableExtensions();
        String suggestedDirectory();
    }

    interface Action {
        void open(java.nio.file.Path file);
        void cancel();
    }
}
