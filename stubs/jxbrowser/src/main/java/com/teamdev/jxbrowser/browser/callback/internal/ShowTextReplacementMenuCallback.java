// Stand-in for the engine's callback that shows macOS's text replacement menu.
package com.teamdev.jxbrowser.browser.callback.internal;

import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.callback.AsyncCallback;
import com.teamdev.jxbrowser.ui.Rect;

import java.util.List;

/**
 * Replacements for a typed text are to be offered.
 */
public interface ShowTextReplacementMenuCallback extends BrowserCallback,
    AsyncCallback<ShowTextReplacementMenuCallback.Params, ShowTextReplacementMenuCallback.Action> {

    interface Params {
        String text();

        Rect bounds();

        List<String> replacements();
    }

    interface Action {
        void replace(String replacement);

        void cancel();
    }
}
