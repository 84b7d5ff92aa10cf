// Stand-in for the engine's callback SelectClientCertificateCallback: a server asks for a client certificate.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

/**
 * A server asks for a client certificate. The answer is given through the action.
 */
public interface SelectClientCertificateCallback extends BrowserCallback, AsyncCallback<SelectClientCertificateCallback.Params, SelectClientCertificateCallback.Action> {

    interface Params {
        String message();
    }

    interface Action {
        void select(int index);
        void cancel();
    }
}
