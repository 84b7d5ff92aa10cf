/*
 * Runs a JavaScript method in a JxBrowser page off the calling thread. `invoke` wraps a one-shot
 * supplier in `CompletableFuture.supplyAsync`, which uses the common fork-join pool. `get`
 * evaluates `objectPath` in the main frame to obtain a JS object, then calls `methodName` on it.
 * Any failure completes the returned future exceptionally instead of throwing to the caller.
 */
package com.garvozo.ignition.launcher.workstation.utils;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class JavascriptInvokeBackground implements Supplier<JsObject> {

    private final Browser browser;
    private final String objectPath;
    private final String methodName;
    private final Object[] arguments;

    private JavascriptInvokeBackground(Browser browser, String objectPath, String methodName, Object[] args) {
        this.browser = browser;
        this.objectPath = objectPath;
        this.methodName = methodName;
        this.arguments = args;
    }

    public static class MissingFrameException extends RuntimeException {
        MissingFrameException(String msg) {
            super(msg);
        }
    }

    public static CompletableFuture<JsObject> invoke(Browser browser, String objectPath, String methodName, Object... args) {
        return CompletableFuture.supplyAsync(new JavascriptInvokeBackground(browser, objectPath, methodName, args));
    }

    @Override
    public JsObject get() {
        Optional<Frame> mainFrame = browser.mainFrame();

        if (mainFrame.isPresent()) {
            // Whatever `objectPath` evaluates to must be a `JsObject`; any other result type fails
            // this cast.
            JsObject target = (JsObject) mainFrame.get().executeJavaScript(objectPath);
            if (target == null) {
                throw new IllegalArgumentException(String.format("'%s.%s()' could not be called, function was not found at path.", objectPath, methodName));
            }
            // Calling `invoke` with no extra arguments gives an empty array, not null. This branch
            // runs only when a null array is passed explicitly.
            if(null == arguments) return (JsObject) target.call(methodName);
            // The method's return value must also be a `JsObject` or null; a primitive result
            // fails the cast.
            return (JsObject) target.call(methodName, arguments);
        } else {
            // With no main frame loaded, the future fails with this exception wrapped in a
            // `CompletionException`.
            throw new IllegalArgumentException(String.format("'%s.%s()' could not be called, frame was not found", objectPath, methodName));
        }
    }
}
