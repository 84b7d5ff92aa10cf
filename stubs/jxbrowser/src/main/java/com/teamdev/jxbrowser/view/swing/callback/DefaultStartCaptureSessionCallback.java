// Stand-in for the engine's default StartCaptureSessionCallback of a Swing BrowserView: allows no
// screen capture.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.StartCaptureSessionCallback;

public final class DefaultStartCaptureSessionCallback implements StartCaptureSessionCallback {

    @Override
    public void on(Params params, Action action) {
        action.cancel();
    }
}
