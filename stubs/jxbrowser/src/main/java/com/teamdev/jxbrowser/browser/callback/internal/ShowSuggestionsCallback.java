// Stand-in for the engine's callback that shows autofill suggestions under a form field.
package com.teamdev.jxbrowser.browser.callback.internal;

import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.callback.AsyncCallback;
import com.teamdev.jxbrowser.internal.rpc.Suggestion;
import com.teamdev.jxbrowser.suggestions.SuggestionsPopupType;
import com.teamdev.jxbrowser.ui.Point;

import java.util.List;

/**
 * Autofill suggestions are to be shown.
 */
public interface ShowSuggestionsCallback extends BrowserCallback, AsyncCallback<ShowSuggestionsCallback.Params, ShowSuggestionsCallback.Action> {

    interface Params {
        SuggestionsPopupType popupType();

        Point location();

        List<Suggestion> suggestions();
    }

    interface Action {
        void accept(Suggestion suggestion);

        void cancel();

        boolean isClosed();
    }
}
