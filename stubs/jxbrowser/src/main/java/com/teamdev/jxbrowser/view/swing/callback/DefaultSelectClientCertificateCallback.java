// Stand-in for the engine's default SelectClientCertificateCallback of a Swing BrowserView: sends
// no client certificate.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SelectClientCertificateCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

public final class DefaultSelectClientCertificateCallback implements SelectClientCertificateCallback {

    public DefaultSelectClientCertificateCallback(BrowserView view) {
    }

    @Override
    public void on(Params params, Action action) {
        action.cancel();
    }
}
