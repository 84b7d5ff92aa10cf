/*
 * Connects a JxBrowser page to the launcher: initializeBrowserCallbacks puts this object on
 * window.__workstationInterface in the main frame, and page script then calls its JsAccessible
 * methods. When the client calls initializeBridge, each bridgeHandlers key is registered with the
 * client and queued tasks run; later bridgeAction dispatches messages by type, and the only
 * handler is mode switching. The challenge method answers the gateway challenge and submits device
 * data, closing every window if that fails. Lifecycle state is held in one observable property,
 * and windows of secondary bridges are bound to the primary bridge's property, not their own.
 */
package com.garvozo.ignition.launcher.workstation.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.DeviceConnectData;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.ui.swing.BrowserWindow;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;
import com.garvozo.ignition.launcher.workstation.utils.Challenge;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class WorkstationBridge implements WorkstationInterface {
    public static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(WorkstationBridge.class);
    // Writes null fields into the output and leaves characters such as < and > unescaped; used for
    // the device data sent in challenge.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    // Starts at UNKNOWN and changes in this class only through onLifecycleEvent; windows bind to
    // it, and notifyClosed and maybeIgnoreHandler read it.
    private final ObjectProperty<NativeLifecycle> currentLifecycle = new SimpleObjectProperty<>(NativeLifecycle.UNKNOWN);
    private final Browser browser;
    // Holds the caller's list by reference, so windows added to that list later are also closed
    // and switched by this bridge.
    private final List<BrowserWindow> browserWindows;
    // Starts from the window's launch mode; mode() replaces it and pushes the result to every
    // window.
    private WorkstationApplicationBean.LaunchMode currentMode;
    // Immutable map from message type to handler: initializeBridge registers its keys with the
    // client and bridgeAction looks handlers up in it ignoring case, so adding an entry here both
    // registers and dispatches a new type.
    private final Map<String, Consumer<JsObject>> bridgeHandlers = Map.of(
            "workstation/mode", this::mode
    );
    // Synchronized so tasks can be added from any thread; tasks are never removed, so every later
    // initializeBridge call runs all of them again.
    private final List<Runnable> onInitialization = Collections.synchronizedList(new ArrayList<>());


    // Primary bridge: takes the browser from the window, registers itself as the window's
    // interface and binds the window to this bridge's own lifecycle property.
    public WorkstationBridge(BrowserWindow primaryWindow, List<BrowserWindow> allWindows) {
        this.currentMode = primaryWindow.getLaunchMode();
        this.browser = primaryWindow.getBrowser();
        this.browserWindows = allWindows;
        primaryWindow.setInterface(this);
        primaryWindow.bindLifecycle(this.currentLifecycle);
    }

    // Bridge for an additional window with its own browser; the window is bound to the primary
    // bridge's property, so lifecycle events from this page change only this bridge's property,
    // not what the window follows.
    public WorkstationBridge(Browser browser, BrowserWindow thisWindow, WorkstationBridge primaryBridge, List<BrowserWindow> allWindows) {
        this.currentMode = thisWindow.getLaunchMode();
        this.browser = browser;
        this.browserWindows = allWindows;
        thisWindow.setInterface(this);
        thisWindow.bindLifecycle(primaryBridge.currentLifecycle);
    }

    /**
     * Called by the client to initialize the WorkstationInterface.
     * <p>
     * Registers the bridge handlers with the client and runs the queued initialization tasks.
     */
    @JsAccessible
    @Override
    public void initializeBridge() {
        LOGGER.debugf("initializing workstation bridge via call from client");
        // Each registration times out after JS_TIMEOUT seconds, and a failure is logged unless the
        // lifecycle is AUTHENTICATING when the future completes.
        bridgeHandlers.keySet().forEach(type -> addMessageHandler(this.browser, type).whenComplete(this::maybeIgnoreHandler));
        // Queued tasks run right after the registrations are issued; they do not wait for those
        // futures to complete.
        onInitialization.forEach(Runnable::run);
    }

    /**
     * Handles the challenge message sent from the client.
     * <p>
     * Answers the challenge using the {@link Challenge} class, then submits the device details
     * to the client.
     *
     * @param value a {@link JsObject} containing authentication data
     */
    @JsAccessible
    @Override
    public void challenge(JsObject value) {
        LOGGER.debugf("challenge received");
        // Without a challenge property only an error is logged and nothing is sent to the client.
        value.property("challenge").ifPresentOrElse(challenge -> {
            try {
                DeviceConnectData data = new DeviceConnectData();
                data.type = "workstation";
                data.deviceId = WorkstationLauncher.DEVICE_IDENTIFIER;
                // The answer is computed from the property's string form; an exception here or
                // during serialization is caught below and only logged, so the windows stay open
                // on that path.
                data.challenge = Challenge.handle(challenge.toString());
                data.versionCode = 0;
                // Gives the submission a fixed 3 seconds rather than JS_TIMEOUT; a timeout
                // completes the future exceptionally and takes the failure branch.
                invokeSubmitterFunction(browser, "submitChallenge", GSON.toJson(data, DeviceConnectData.TYPE_TOKEN))
                        .orTimeout(3, TimeUnit.SECONDS)
                        // on failure, report the error and close all windows
                        .whenComplete((jsObject, thrown) -> {
                            if (thrown != null) {
                                LOGGER.errorf("Unable to send workstation details to gateway", thrown);
                                // Closing is queued on the AWT event thread only after the modal
                                // has been constructed on the JavaFX thread.
                                Platform.runLater(() -> {
                                    new ErrorModal("Launch Error", "Unable to send workstation details to gateway");
                                    EventQueue.invokeLater(() -> browserWindows.forEach(BrowserWindow::close));
                                });
                            }
                        });
            } catch (Exception e) {
                LOGGER.errorf("unable to submit device info", e);
            }
        }, () -> LOGGER.errorf("challenge field is not present!"));
    }

    @JsAccessible
    @Override
    public void nativeSettings(JsObject value) {
        // settings from the client are ignored
    }

    @JsAccessible
    @Override
    public void bridgeAction(String type, JsObject actionDetails) {
        // Matches the type ignoring case, so "Workstation/Mode" reaches mode; an unknown type is
        // only logged, and a found handler runs on the calling thread.
        bridgeHandlers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(type)).findFirst().ifPresentOrElse(handlerEntry -> {
            handlerEntry.getValue().accept(actionDetails);
        }, () -> LOGGER.errorf("handler type '%s' not found!", type));
    }

    /**
     * Receives a lifecycle event from the client when a state changes.
     *
     * @param state a string representing the new state. See {@link NativeLifecycle} for values
     */
    @JsAccessible
    @Override
    public void onLifecycleEvent(String state) {
        // Unrecognized states, and null, map to UNKNOWN because no constant's string equals them.
        NativeLifecycle lifecycle = NativeLifecycle.from(state);
        // Repeated states return early, so the debug log records only actual changes.
        if (currentLifecycle.get() == lifecycle) {
            return;
        }
        LOGGER.debugf("Lifecycle changed: %s -> %s", currentLifecycle.get(), lifecycle);
        currentLifecycle.set(lifecycle);
    }

    /**
     * Closes all browser windows. Called from the gateway scripting function.
     */
    @Override
    @JsAccessible
    public void exit() {
        LOGGER.debugf("Received exit() from gateway scripting function");
        // Closes the windows directly on the calling thread.
        browserWindows.forEach(BrowserWindow::close);
    }

    // "toggleFullscreen" turns WINDOWED into FULLSCREEN and any other mode into WINDOWED; "toggle"
    // turns WINDOWED into KIOSK and any other mode into WINDOWED, so toggle from FULLSCREEN gives
    // WINDOWED; any other string goes to LaunchMode.parse.
    private void mode(JsObject value) {
        value.property("mode").ifPresentOrElse(newMode -> {
            LOGGER.debugf("Received mode from gateway scripting function: " + newMode);
            if (newMode.toString().equalsIgnoreCase("toggleFullscreen")) {
                currentMode = currentMode.equals(WorkstationApplicationBean.LaunchMode.WINDOWED) ?
                        WorkstationApplicationBean.LaunchMode.FULLSCREEN : WorkstationApplicationBean.LaunchMode.WINDOWED;
            } else if (newMode.toString().equalsIgnoreCase("toggle")) {
                currentMode = currentMode.equals(WorkstationApplicationBean.LaunchMode.WINDOWED) ?
                        WorkstationApplicationBean.LaunchMode.KIOSK : WorkstationApplicationBean.LaunchMode.WINDOWED;
            } else {
                currentMode = WorkstationApplicationBean.LaunchMode.parse(newMode.toString());
            }
            // Applies the new mode to every window, not only the one whose page sent the message.
            browserWindows.forEach(browserWindow -> browserWindow.setLaunchMode(currentMode));
        }, () -> LOGGER.warnf("Received incompatible mode from scripting function"));
    }

    @Override
    public void notifyClosed() {
        // Tells the client it disconnected only when it reached a running state, waiting up to
        // JS_TIMEOUT seconds; submit errors are logged, and the engine is shut down either way.
        if (NativeLifecycle.RUNNING_CONNECTED == currentLifecycle.get() ||
                NativeLifecycle.RUNNING_DISCONNECTED == currentLifecycle.get()) {
            invokeSubmitterCatchAndWait(browser, "submitClientAction", "disconnected");
        }
        BrowserUtils.shutdown(browser.engine().options());
    }

    // Completion callback for handler registration: while AUTHENTICATING errors are dropped,
    // otherwise handleThrown logs them when the throwable is non-null.
    private void maybeIgnoreHandler(JsObject ignore, Throwable throwable) {
        NativeLifecycle state = currentLifecycle.get();
        if (NativeLifecycle.AUTHENTICATING != state) {
            handleThrown(ignore, throwable);
        }
    }

    @Override
    public ObjectProperty<NativeLifecycle> lifecycleProperty() {
        return currentLifecycle;
    }

    // A task added here runs on every later initializeBridge call; one added after that call waits
    // for the next.
    @Override
    public void onInitialization(Runnable execute) {
        onInitialization.add(execute);
    }

    // Installs three hooks: an injection callback that adds this bridge to the main frame's
    // window, a load check that only warns when it is missing, and a navigation hook that
    // publishes the current history index.
    public void initializeBrowserCallbacks() {
        InjectJsCallback injectCallback = params -> {
            // Only the main frame receives the bridge; other frames proceed untouched.
            if (params.frame().isMain()) {
                try {
                    JsObject window = (JsObject) params.frame().executeJavaScript("window");

                    if (window == null) {
                        throw new IllegalStateException("window object could not be found");
                    }
                    // An existing __workstationInterface property is left in place rather than
                    // replaced.
                    if (!window.hasProperty("__workstationInterface")) {
                        LOGGER.debugf("Document loaded, adding java bridge to frame");
                        window.putProperty("__workstationInterface", this);
                        LOGGER.debugf("Bridge Added!");
                    }
                } catch (Exception e) {
                    LOGGER.errorf("Bridge was not added to frame", e);
                }
            }
            // Loading always proceeds, even when injection failed and was logged.
            return InjectJsCallback.Response.proceed();
        };
        this.browser.set(InjectJsCallback.class, injectCallback);

        this.browser.navigation().on(FrameLoadFinished.class, event -> {
            if (event.frame().isMain()) {
                try {
                    Object clientBridge = event.frame().executeJavaScript("window.__workstationInterface");
                    // The check only logs; it does not retry the injection.
                    if (clientBridge == null) {
                        LOGGER.warnf("bridge not found!");
                    }
                } catch (Exception e) {
                    LOGGER.errorf("Bridge check could not complete", e);
                }
            }
        });

        // Expose the current navigation entry index to the page.
        this.browser.navigation().on(NavigationFinished.class,
                event -> {
                    if (event.frame().isMain()) {
                        try {
                            JsObject window = (JsObject) event.frame().executeJavaScript("window");

                            if (window == null) {
                                throw new IllegalStateException("window object could not be found");
                            }
                            // Refreshed after each main-frame navigation so page script can read
                            // its position in the back and forward history.
                            window.putProperty("__workstationNavigationCurrentEntryIndex", event.navigation().currentEntryIndex());
                        } catch (Exception e) {
                            LOGGER.errorf("Navigation index couldn't be updated.", e);
                        }
                    }
                }
        );
    }
}
