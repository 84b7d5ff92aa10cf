// Stand-in for the engine's widget of a browser: what a view shows and forwards input to. With no
// renderer it has nothing to show; it keeps the view's settings and callbacks.
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;

import java.util.Optional;

public final class BrowserWidget {

    private final BrowserImpl browser;
    private final ServiceConnectionImpl<Object> local;
    private volatile double forcedScaleFactor;
    private com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode windowNode;
    private com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode viewNode;

    BrowserWidget(BrowserImpl browser) {
        this.browser = browser;
        this.local = new ServiceConnectionImpl<>(browser.id(), browser.connection(), c -> new Object());
    }

    public BrowserImpl browser() {
        return browser;
    }

    /**
     * Fixes the scale factor the page is drawn at (0 follows the display's).
     */
    public void setForcedScaleFactor(double scaleFactor) {
        this.forcedScaleFactor = scaleFactor;
    }

    public double forcedScaleFactor() {
        return forcedScaleFactor;
    }

    public <C> C set(Class<C> callbackClass, C callback) {
        return local.set(callbackClass, callback);
    }

    public <C> C remove(Class<C> callbackClass) {
        return local.remove(callbackClass);
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return local.on(eventClass, observer);
    }

    /**
     * @return the token that joins the renderer's accessibility tree to a native view; empty, as
     * there is no renderer
     */
    public Optional<com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityToken> accessibilityToken() {
        return Optional.empty();
    }

    public void setParentAccessibilityNodes(com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode windowNode,
                                            com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode viewNode) {
        this.windowNode = windowNode;
        this.viewNode = viewNode;
    }
}
