// Stand-in for the engine's listener that keeps a view's autofill pop-up in step with its browser:
// the pop-up is hidden when the page loses the focus.
package com.teamdev.jxbrowser.view.swing.internal.menu;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.FocusLost;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.event.Subscription;

public final class SuggestionsListener {

    private final Browser browser;
    private Subscription focusLost;

    public SuggestionsListener(Browser browser) {
        this.browser = browser;
    }

    public synchronized void startEventsProcessing() {
        if (focusLost == null) {
            focusLost = browser.on(FocusLost.class,
                event -> SuggestionsPopup.fromBrowser(((BrowserImpl) browser).id()).ifPresent(SuggestionsPopup::hide));
        }
    }

    public synchronized void stopEventsProcessing() {
        if (focusLost != null) {
            focusLost.unsubscribe();
            focusLost = null;
        }
    }
}
