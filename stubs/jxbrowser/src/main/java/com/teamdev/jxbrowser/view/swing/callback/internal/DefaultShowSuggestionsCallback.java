// Stand-in for the engine's default ShowSuggestionsCallback of a Swing BrowserView: shows the
// autofill suggestions in a pop-up menu.
package com.teamdev.jxbrowser.view.swing.callback.internal;

import com.teamdev.jxbrowser.browser.callback.internal.ShowSuggestionsCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.internal.menu.SuggestionsPopup;

public final class DefaultShowSuggestionsCallback implements ShowSuggestionsCallback {

    private final BrowserView view;

    public DefaultShowSuggestionsCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        new SuggestionsPopup(view, params, action).show();
    }
}
