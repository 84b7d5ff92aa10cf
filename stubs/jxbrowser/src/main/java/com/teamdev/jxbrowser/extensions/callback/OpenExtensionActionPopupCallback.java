// Stand-in for the engine's callback that shows the pop-up of an extension's toolbar action.
package com.teamdev.jxbrowser.extensions.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.callback.SyncCallback;

/**
 * An extension action opened its pop-up.
 */
public interface OpenExtensionActionPopupCallback extends BrowserCallback,
    SyncCallback<OpenExtensionActionPopupCallback.Params, OpenExtensionActionPopupCallback.Response> {

    interface Params {
        Browser popupBrowser();
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
