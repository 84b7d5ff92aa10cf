/*
 * Declares the calls the page makes into the launcher, plus default helpers the launcher uses to
 * call page script. Registration goes to window.__workstationInterface, and submissions and client
 * functions go to window.__webInterface; all of them route through invokeFunction, which logs and
 * hands off to JavascriptInvokeBackground. Timeouts use JS_TIMEOUT, and handleThrown logs any
 * non-null failure as a warning.
 */
package com.garvozo.ignition.launcher.workstation.bridge;

import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.utils.JavascriptInvokeBackground;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;

public interface WorkstationInterface {
    /**
     * Seconds to wait for script calls, read from the ignition.js.timeout system property; it is 3
     * when the property is unset or not a number.
     */
    int JS_TIMEOUT = Integer.getInteger("ignition.js.timeout", 3);
    String JS_BRIDGE = "window.__workstationInterface";
    String CLIENT_INTERFACE = "window.__webInterface";

    /**
     * Called by the client to initialize the WorkstationInterface.
     */
    void initializeBridge();

    /**
     * Exits the application. This method is called to begin shutdown.
     */
    void exit();

    /**
     * Handles the challenge message sent from the client.
     *
     * @param jsObject a {@link JsObject} containing authentication data
     */
    void challenge(JsObject jsObject);

    @SuppressWarnings("unused")
    void nativeSettings(JsObject settingsObject);

    @SuppressWarnings("unused")
    void bridgeAction(String type, JsObject actionDetails);

    /**
     * Receives a lifecycle event from the client when a state changes
     *
     * @param state a string representing the new state
     */
    void onLifecycleEvent(String state);

    void onInitialization(Runnable execute);

    @SuppressWarnings("SameParameterValue")
    default CompletableFuture<JsObject> addMessageHandler(Browser browser, String bridgeHandlerType) {
        // Asks the page's own bridge object to register the handler type; the future fails with a
        // TimeoutException if it has not completed within JS_TIMEOUT seconds.
        return invokeFunction(browser, JS_BRIDGE, "registerBridgeHandler", bridgeHandlerType)
                .orTimeout(JS_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Blocks the caller for up to JS_TIMEOUT seconds; timeouts, interruptions and call failures
     * are caught and logged, never thrown.
     */
    default void invokeSubmitterCatchAndWait(Browser browser, String function, Object... args) {
        try {
            invokeFunction(browser, CLIENT_INTERFACE, function, args).get(JS_TIMEOUT, TimeUnit.SECONDS);
        } catch (Throwable thrown) {
            handleThrown(null, thrown);
        }
    }

    /**
     * Returns with no timeout attached, so callers add their own, as challenge does with 3
     * seconds.
     */
    default CompletableFuture<JsObject> invokeSubmitterFunction(Browser browser, String function, Object... args) {
        return invokeFunction(browser, CLIENT_INTERFACE, function, args);
    }

    default CompletableFuture<JsObject> invokeClientFunction(Browser browser, ClientBridgeFunction clientBridgeFunction, Object... args) {
        return invokeFunction(browser, CLIENT_INTERFACE, clientBridgeFunction.funName(), args);
    }

    private CompletableFuture<JsObject> invokeFunction(Browser browser, String object, String function, Object... args) {
        WorkstationLauncher.LOGGER.debugf("invokeFunction(\"%s\", \"%s\", %s)", object, function, Arrays.toString(args));
        return JavascriptInvokeBackground.invoke(browser, object, function, args);
    }

    /**
     * Takes the (result, error) shape of a completion callback so it can be passed to
     * whenComplete; a null throwable means success and logs nothing.
     */
    default void handleThrown(JsObject ignored, Throwable throwable) {
        if (throwable != null) {
            WorkstationLauncher.LOGGER.warnf("Error invoking client function", throwable);
        }
    }

    void notifyClosed();

    ObjectProperty<NativeLifecycle> lifecycleProperty();
}
