// Stand-in for the engine's default OpenPopupCallback of a Swing BrowserView: shows the pop-up
// browser in a window of its own.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class DefaultOpenPopupCallback implements OpenPopupCallback {

    @Override
    public Response on(Params params) {
        SwingUtilities.invokeLater(() -> {
            Rect bounds = params.initialBounds();
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(BrowserView.newInstance(params.popupBrowser()));
            frame.setBounds(bounds.x(), bounds.y(), Math.max(bounds.width(), 200), Math.max(bounds.height(), 150));
            frame.setVisible(true);
        });
        return Response.proceed();
    }
}
