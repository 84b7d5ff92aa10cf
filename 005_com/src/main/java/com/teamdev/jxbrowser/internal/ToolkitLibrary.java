/*
 * Gives Java code one shared object whose methods reach a native toolkit library, chosen by
 * passing the TOOLKIT name to JniLibrary. Most methods are native declarations that pass raw
 * window, view, surface, context and memory handles as longs. Display, DPI and focus methods work
 * alongside on-screen keyboard, accessibility, IME and event listener calls. The two pixel update
 * methods unpack Rect and Size objects into plain ints before calling their private native
 * versions. Callers reach everything through instance(), since the constructor is private.
 */
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.browser.internal.NativeEventListener;
import com.teamdev.jxbrowser.os.internal.OnScreenKeyboard;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.Size;

import java.util.List;
import java.util.function.Consumer;

public final class ToolkitLibrary extends JniLibrary {

    /**
     * Marked volatile so that, under the double-checked locking in instance(), a thread that sees
     * a non-null reference also sees the fully constructed object.
     */
    private static volatile ToolkitLibrary instance;

    /**
     * The first null check skips locking once the object exists. The second check, made inside the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static ToolkitLibrary instance() {
        if (instance == null) {
            synchronized (ToolkitLibrary.class) {
                if (instance == null) {
                    instance = new ToolkitLibrary();
                }
            }
        }
        return instance;
    }

    private ToolkitLibrary() {
        super(JniLibraryName.TOOLKIT);
    }

    public native long getCurrentProcessId();

    /**
     * Flattens the dirty rectangle into four ints and forwards only the view width, not its
     * height. For example, a dirty Rect at (10, 20) of size 100x50 in an 800x600 view reaches the
     * native call as 10, 20, 100, 50, 800.
     */
    public void updatePixelInts(long memoryId, Rect dirtyRect, Size viewSize, int[] pixels) {
        updatePixelInts(memoryId,
                        dirtyRect.x(), dirtyRect.y(),
                        dirtyRect.width(), dirtyRect.height(),
                        viewSize.width(), pixels);
    }

    private native void updatePixelInts(long memoryId, int x, int y, int width, int height, int viewWidth, int[] pixels);

    /**
     * Does the same flattening as updatePixelInts, for a byte pixel array instead of an int array.
     */
    public void updatePixelBytes(long memoryId, Rect dirtyRect, Size viewSize, byte[] pixels) {
        updatePixelBytes(memoryId,
                         dirtyRect.x(), dirtyRect.y(),
                         dirtyRect.width(), dirtyRect.height(),
                         viewSize.width(), pixels);
    }

    private native void updatePixelBytes(long memoryId, int x, int y, int width, int height, int viewWidth, byte[] pixels);

    /**
     * Static entry point that goes through instance(), so its first call may create the shared
     * object. The raw int from the native call is mapped to an enum constant by
     * ProcessDpiAwareness.from.
     */
    public static ProcessDpiAwareness currentProcessDpiAwareness() {
        return ProcessDpiAwareness.from(instance().getProcessDpiAwareness());
    }

    private native int getProcessDpiAwareness();

    public native void setProcessDpiAware();

    public native double getScaleFactorForDisplay(String displayId);

    public native String getPrimaryDisplayId();

    public native String getDisplayIdForWindow(long window);

    public native String getDisplayIdForWindowAndScale(long window, double scaleFactor);

    public native void focusHWND(long hwnd);

    public native long createNsView(int x, int y, int width, int height);

    public native void deleteNsView(long view);

    public native void showNsView(long view, long parentView);

    public native void hideNsView(long view);

    public native void setNsViewBounds(long view, int x, int y, int width, int height);

    public native void setNsViewSurface(long view, long surface, float scaleFactor, boolean transparent);

    public native void updateSurface(long view, int width, int height, float scaleFactor, long surface, boolean transparent);

    public native void setNsViewLayer(long view, int layer, float scaleFactor, boolean transparent);

    public native void createIoSurfaceService(String name);

    public native void deleteIoSurfaceService(String name);

    public native boolean writeToFile(byte[] data, String path);

    public native long openMemory(String name, int size);

    public native void closeMemory(long memoryId);

    public native void drawImage(long context, int x, int y, long image);

    public native void drawScaledImage(long context, int x, int y, long image, double scaleFactor);

    public native void runNestedMessageLoop();

    public native void addAccessibilityNode(long nodeId, List<Integer> childIds, int role);

    public native void removeAccessibilityNode(long nodeId);

    public native int[] getAccessibilityNode(long nodeId);

    public native void activateAccessibilityNode(long nodeId);

    public native void deactivateAccessibilityNode(long nodeId);

    public native void endImeComposition(long viewId);

    public native void registerOnScreenKeyboardListener(long viewId, String className, OnScreenKeyboard callback);

    public native void addEventListener(NativeEventListener listener, String methodName, long eventInfoPtr);

    public native boolean removeEventListener(String listener, long browser);

    public native void unregisterOnScreenKeyboardListener(long browserId, String className);

    public native void showOnScreenKeyboard(long viewId, Consumer<Boolean> callback);

    public native void hideOnScreenKeyboard(long viewId);

    public native boolean physicalKeyboardExists();

    public native void showTextReplacementMenu(long viewId, int x, int y, int width, int height, String text, List<String> replacements, Consumer<String> callback);

    public native void embedToSocket(long pid, long socketId);

    public native void focusWindow(long xid, long display);

    public native void postAccessibilityAnnouncement(long view, String message);
}
