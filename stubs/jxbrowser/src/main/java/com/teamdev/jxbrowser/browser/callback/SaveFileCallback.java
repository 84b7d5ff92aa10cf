// Stand-in for the engine's callback SaveFileCallback: the page asks the user where to save a file.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user where to save a file. The answer is given through the action.
 */
public interface SaveFileCallback extends BrowserCallback, AsyncCallback<SaveFileCallback.Params, SaveFileCallback.Action> {

    interface Params {
        String suggestedFileName();
        String filterDescription();
        java.util.List<String> acceptableExtensions();
        String suggestedDirectory();
    }

    interface Action {
        void save(java.nio.file.Path file);
        void cancel();
    }
}
