// Stand-in for the engine's default OpenExtensionActionPopupCallback of a Swing BrowserView: shows
// the extension action pop-up browser in a window of its own.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.extensions.callback.OpenExtensionActionPopupCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class DefaultOpenExtensionActionPopupCallback implements OpenExtensionActionPopupCallback {

    @Override
    public Response on(Params params) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(BrowserView.newInstance(params.popupBrowser()));
            frame.pack();
            frame.setVisible(true);
        });
        return Response.proceed();
    }
}
