// Stand-in for the engine's callback OpenFolderCallback: the page asks the user to choose a folder.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * The page asks the user to choose a folder. The answer is given through the action.
 */
public interface OpenFolderCallback extends BrowserCallback, AsyncCallback<OpenFolderCallback.Params, OpenFolderCallback.Action> {

    interface Params {
        String suggestedDirectory();
    }

    interface Action {
        void open(java.nio.file.Path folder);
        void cancel();
    }
}
