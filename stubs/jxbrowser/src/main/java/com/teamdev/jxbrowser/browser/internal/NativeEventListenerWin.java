// Stand-in for the engine's Windows listener of the native input events of a browser view's
// window. The engine's toolkit library feeds it the events of the window; the listener hands them
// to the interceptor, as the base class does.
package com.teamdev.jxbrowser.browser.internal;

final class NativeEventListenerWin extends NativeEventListener {

    NativeEventListenerWin(EventInterceptor interceptor, boolean isPlatformDpiAware, double forcedScaleFactor) {
        super(interceptor, isPlatformDpiAware, forcedScaleFactor);
    }
}
