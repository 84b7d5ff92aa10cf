package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.browser.UnsupportedRenderingModeException;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.event.internal.rpc.NativeKeyEvent;
import com.teamdev.jxbrowser.ui.event.internal.rpc.NativeMouseEvent;
import com.teamdev.jxbrowser.ui.event.internal.rpc.NativeWindowsTouchEvent;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.internal.ToolkitLibrary.instance;

/**
 * This class intercepts low-level events (mouse, key, etc.) and
 * sends them to the native code.
 */
public abstract class NativeEventListener {
    /**
     * Not final, so any code in this package can change the value that marks "no forced scale
     * factor".
     */
    static double DEFAULT_FORCED_SCALE_FACTOR = 0.0d;
    final EventInterceptor interceptor;
    final AtomicBoolean isChromiumFocused;
    final AtomicBoolean mouseInView;
    private final AtomicBoolean isActive;
    private final String uuid;
    private final boolean isPlatformDpiAware;
    private final double forcedScaleFactor;
    private long windowId;
    private Rect viewBounds;

    public static NativeEventListener createDpiAware(BrowserWidget view, EventInterceptor interceptor) {
        return create(view, interceptor, true, DEFAULT_FORCED_SCALE_FACTOR);
    }

    public static NativeEventListener createDpiAware(BrowserWidget view, EventInterceptor interceptor,
                                                     double forcedScaleFactor) {
        // The two-argument overload uses 0.0 to mean "no forced factor", so an explicit factor
        // must be strictly positive; Double.compare also rejects NaN, which sorts above every
        // value, only at the >= check, so here NaN passes.
        checkArgument(Double.compare(forcedScaleFactor, DEFAULT_FORCED_SCALE_FACTOR) > 0);
        return create(view, interceptor, true, forcedScaleFactor);
    }

    public static NativeEventListener createDpiUnaware(BrowserWidget view, EventInterceptor interceptor) {
        return create(view, interceptor, false, DEFAULT_FORCED_SCALE_FACTOR);
    }

    private static NativeEventListener create(BrowserWidget view, EventInterceptor interceptor, boolean isPlatformDpiAware,
                                              double forcedScaleFactor) {
        checkNotNull(view);

        // Zero is allowed and means no forced scale factor; negative values are rejected.
        checkArgument(Double.compare(forcedScaleFactor, DEFAULT_FORCED_SCALE_FACTOR) >= 0);

        // On macOS any rendering mode is accepted; Windows and Linux accept only off-screen
        // rendering and throw UnsupportedRenderingModeException otherwise.
        if (Environment.isMac()) {
            return new NativeEventListenerMac(interceptor, isPlatformDpiAware, forcedScaleFactor);
        }

        if (Environment.isWindows()) {
            checkOffScreen(view);
            return new NativeEventListenerWin(interceptor, isPlatformDpiAware, forcedScaleFactor);
        }

        // Linux case
        checkOffScreen(view);
        return new NativeEventListenerLinux(interceptor, isPlatformDpiAware, forcedScaleFactor);
    }

    /**
     * Creates a new instance for the specified {@code interceptor}.
     *
     * @param interceptor an {@link EventInterceptor} of low-level events
     */
    NativeEventListener(EventInterceptor interceptor, boolean isPlatformDpiAware, double forcedScaleFactor) {
        this.interceptor = interceptor;
        isChromiumFocused = new AtomicBoolean();
        mouseInView = new AtomicBoolean();
        isActive = new AtomicBoolean();
        // A random id per instance lets the toolkit library register and later remove exactly this
        // listener, even when several listen to the same window.
        uuid = UUID.randomUUID().toString();
        // Starts as an empty rect rather than null, so viewBounds() never returns null before the
        // first updateBounds call.
        viewBounds = Rect.empty();
        this.isPlatformDpiAware = isPlatformDpiAware;
        this.forcedScaleFactor = forcedScaleFactor;
    }

    private static void checkOffScreen(BrowserWidget view) {
        RenderingMode renderingMode = view.browser().engine().options().renderingMode();
        if (renderingMode != RenderingMode.OFF_SCREEN) {
            throw new UnsupportedRenderingModeException(renderingMode);
        }
    }

    /**
     * Whether this listener has been started and not stopped yet.
     */
    public boolean isActive() {
        return isActive.get();
    }

    /**
     * Starts a listener that intercepts low-level events and sends them to
     * the native code.
     *
     * @param windowId an identifier of the native window to listen for
     * @param focused  whether the native window is focused or not
     */
    public void start(long windowId, boolean focused) {
        // Window ids must be positive; the same id is reused by stop() to unregister, so stop()
        // before start() passes 0.
        checkArgument(windowId > 0);
        // The active flag is raised before the interceptor starts and the native listener is
        // registered, so events arriving during registration already see an active listener.
        isActive.set(true);
        this.windowId = windowId;
        isChromiumFocused.set(focused);
        interceptor.start();
        instance().addEventListener(this, uuid, windowId);
    }

    /**
     * Stops the listener if it is started.
     */
    public void stop() {
        // The flag drops first, so events delivered while unregistering find the listener
        // inactive. Calling stop twice repeats the interceptor stop and the removal.
        isActive.set(false);
        interceptor.stop();
        instance().removeEventListener(uuid, windowId);
    }

    /**
     * Stored without copying or null checks; callers should pass a non-null rect.
     */
    public void updateBounds(Rect rect) {
        viewBounds = rect;
    }

    public void mouseEntered() {
        mouseInView.set(true);
    }

    public void mouseExited() {
        mouseInView.set(false);
    }

    public void focusGained() {
        isChromiumFocused.set(true);
    }

    public void focusLost() {
        isChromiumFocused.set(false);
    }

    Rect viewBounds() {
        return viewBounds;
    }

    boolean isPlatformDpiAware() {
        return isPlatformDpiAware;
    }

    double getForcedScaleFactor() {
        return forcedScaleFactor;
    }

    /**
     * The listener of low-level events.
     */
    public interface EventInterceptor {

        /**
         * Notifies the interceptor on start.
         */
        default void start() {
        }

        /**
         * Notifies the interceptor on stop.
         */
        default void stop() {
        }

        /**
         * Intercepts a native key event.
         */
        void intercept(NativeKeyEvent event);

        /**
         * Intercepts a native touch event.
         */
        void intercept(NativeWindowsTouchEvent event);

        /**
         * Intercepts a native mouse event of the specified type.
         *
         * @param event a native mouse event
         * @param type  type of a mouse event to intercept
         */
        void intercept(NativeMouseEvent event, MouseEventType type);

        /**
         * Constants used for identifying the type of a mouse event.
         */
        enum MouseEventType {
            MOVE, PRESS, RELEASE, DRAG, WHEEL, LEAVE
        }

        /**
         * Constants used for identifying the type of a touch event.
         */
        enum TouchEventType {
            PRESSED, MOVED, RELEASED
        }
    }
}
