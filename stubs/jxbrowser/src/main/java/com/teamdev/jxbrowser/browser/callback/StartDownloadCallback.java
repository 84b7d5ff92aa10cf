// Stand-in for the engine's callback StartDownloadCallback: a download is about to start and needs a target file.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * A download is about to start and needs a target file. The answer is given through the action.
 */
public interface StartDownloadCallback extends BrowserCallback, AsyncCallback<StartDownloadCallback.Params, StartDownloadCallback.Action> {

    interface Params {
        com.teamdev.jxbrowser.download.Download download();
    }

    interface Action {
        void download(java.nio.file.Path target);
        void cancel();
    }
}
