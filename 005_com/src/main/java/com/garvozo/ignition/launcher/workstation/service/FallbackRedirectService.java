/*
 * Runs a one-second countdown that starts when the gateway looks unreachable and, at zero, runs
 * the registered timeout actions and tears itself down. The primary window's lifecycle drives a
 * status ping service: a disconnected or startup lifecycle restarts the ping, and any other
 * lifecycle cancels both. Each ping result either starts this countdown (a state in
 * INVALID_CONTEXT_STATES, or a failed ping) or cancels it, and is pushed to the open browser
 * windows. Remaining seconds reach the windows through a client page function or through
 * subscribeTimeout, depending on whether the page accepted the fallback redirect call.
 */
package com.garvozo.ignition.launcher.workstation.service;

import com.garvozo.ignition.launcher.common.service.DaemonThreadFactory;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.service.StatusPingService;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.workstation.bridge.ClientBridgeFunction;
import com.garvozo.ignition.launcher.workstation.bridge.NativeLifecycle;
import com.garvozo.ignition.launcher.workstation.bridge.WorkstationInterface;
import com.garvozo.ignition.launcher.workstation.ui.swing.BrowserWindow;
import com.teamdev.jxbrowser.js.JsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.Duration;

public class FallbackRedirectService extends SimpleScheduledService<Void> implements ChangeListener<NativeLifecycle> {
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(FallbackRedirectService.class);
    /**
     * Shared by all instances, and its daemon threads do not keep the JVM alive once other threads
     * finish.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(new DaemonThreadFactory("disconnect-service-thread-%s"));

    /**
     * Gateway states counted as a disconnect, so a ping that returns one of these starts the
     * countdown.
     */
    private static final List<GatewayCommUtil.ContextState> INVALID_CONTEXT_STATES = List.of(
            GatewayCommUtil.ContextState.STOPPED,
            GatewayCommUtil.ContextState.FAULTED,
            GatewayCommUtil.ContextState.COMMISSIONING,
            GatewayCommUtil.ContextState.INCOMPATIBLE,
            GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING,
            GatewayCommUtil.ContextState.UNKNOWN);

    /**
     * Stays true only if the page accepted ENABLE_FALLBACK_REDIRECT outside authentication. When
     * false, the countdown goes through subscribeTimeout instead of the client function.
     */
    private final AtomicBoolean clientUiSupported = new AtomicBoolean(true);
    private final AtomicBoolean isStartupLifecycle = new AtomicBoolean(true);
    /**
     * True until the first lifecycle change, and ticks before then leave the timer untouched.
     */
    private final AtomicBoolean initialStartup = new AtomicBoolean(true);

    private final WorkstationInterface primaryInterface;
    private final Set<BrowserWindow> browserWindows;
    private final BooleanProperty windowClosed = new SimpleBooleanProperty(false);
    private final BooleanProperty cancelled = new SimpleBooleanProperty(false);
    private final IntegerProperty timer = new SimpleIntegerProperty();
    private final int timeout;
    private final StatusPingService noSessionPingService;
    private final List<Runnable> onTimeoutRunnableList = new ArrayList<>();

    public FallbackRedirectService(BrowserWindow primaryWindow,
                                   Set<BrowserWindow> browserWindows,
                                   List<String> addresses,
                                   int timeout) {
        // The task does no work. Only the succeeded() callback that follows each one-second run
        // matters.
        super(() -> null);
        this.timeout = timeout;
        this.browserWindows = browserWindows;
        noSessionPingService = new StatusPingService(addresses);
        timer.set(timeout);
        setExecutor(EXECUTOR_SERVICE);
        setPeriod(Duration.seconds(1));
        primaryWindow.whenClosed(() -> windowClosed.set(true));
        primaryInterface = primaryWindow.getInterface();
        primaryInterface.lifecycleProperty().addListener(this);
        // Closing the primary window stops the countdown on the JavaFX application thread.
        windowClosed.addListener((observable, oldValue, newValue) -> Platform.runLater(this::cancel));
        initializeClientSide();
        initializeStatusPingService();
    }

    private void initializeClientSide() {
        browserWindows.forEach(window -> {
            WorkstationInterface bridge = window.getInterface();
            // Runs once the page bridge is ready. Each completion first sets the flag back to
            // true, so with several windows the last one to answer decides.
            bridge.onInitialization(
                () -> {
                    bridge.invokeClientFunction(window.getBrowser(), ClientBridgeFunction.ENABLE_FALLBACK_REDIRECT)
                            .whenComplete((jsObject, throwable) -> {
                                clientUiSupported.set(true);
                                // During authentication the page UI counts as unsupported even if
                                // the call worked.
                                if (NativeLifecycle.AUTHENTICATING == primaryInterface.lifecycleProperty().get()) {
                                    clientUiSupported.set(false);
                                } else if (throwable != null && throwable.getCause() instanceof JsException) {
                                    clientUiSupported.set(false);
                                    LOGGER.infof("Fallback redirect UI is not supported on this system but will still execute");
                                } else if (throwable != null) {
                                    clientUiSupported.set(false);
                                }
                            });
                });
        });
        timer.addListener((observable, oldValue, newValue) -> {
            // Only pushes when the page supports it and the lifecycle is not a startup one.
            // Otherwise succeeded() subscribes the windows to the timer.
            if (!clientUiSupported.get() || isStartupLifecycle.get()) {
                return;
            }
            // Each new value goes to every window's page, for example 29 after the first counted
            // tick of a 30-second timeout.
            browserWindows.forEach(
                    window ->
                            window.getInterface().invokeClientFunction(
                                    window.getBrowser(),
                                    ClientBridgeFunction.FALLBACK_REDIRECT_TIMEOUT,
                                    newValue.intValue()));
        });
    }

    private void initializeStatusPingService() {
        noSessionPingService.setOnSucceeded(event -> {
            // Restarts only when not already running, so repeated disconnect pings do not
            // interrupt a countdown that is under way.
            if (INVALID_CONTEXT_STATES.contains(noSessionPingService.getValue())) {
                if (!isRunning()) {
                    LOGGER.warnf("disconnect detected. fallback redirect service starting");
                    Platform.runLater(this::restart);
                }
            } else {
                // Any other state means the gateway answered normally, and cancelling resets the
                // timer through cancelled().
                Platform.runLater(() -> {
                    if (isRunning()) {
                        cancel();
                    }
                });
            }
            browserWindows.stream().filter(it -> !it.getBrowser().isClosed())
                          .forEach(it -> it.setGatewayState(noSessionPingService.getValue()));
        });
        // A failed ping is handled like a disconnect and restarts the countdown.
        noSessionPingService.setOnFailed(event -> Platform.runLater(this::restart));
    }

    public void onTimeout(Runnable onTimeout) {
        onTimeoutRunnableList.add(onTimeout);
    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.errorf("Service failed");
    }

    @Override
    protected void scheduled() {
        super.scheduled();
        LOGGER.tracef("Service scheduled");
        cancelled.set(false);
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        LOGGER.tracef("Service cancelled");
        // Resetting here lets the next start count the full timeout again.
        timer.set(timeout);
        browserWindows.forEach(it -> it.unsubscribeTimeout(timer));
        cancelled.set(true);
    }

    /**
     * All teardown runs on the JavaFX application thread. Clearing empties the set passed to the
     * constructor, because the field holds that same set.
     */
    public void destroy() {
        Platform.runLater(() -> {
            cancel();
            primaryInterface.lifecycleProperty().removeListener(this);
            noSessionPingService.cancel();
            browserWindows.clear();
        });
    }

    @Override
    protected void succeeded() {
        if (initialStartup.get()) {
            // break early on the initial startup service success
            super.succeeded();
            return;
        }

        if (!clientUiSupported.get() || isStartupLifecycle.get()) {
            // True only when the page lacks the UI outside a startup lifecycle, so during startup
            // the windows subscribe with false.
            boolean inLegacySession = !clientUiSupported.get() && !isStartupLifecycle.get();
            browserWindows.forEach(it -> it.subscribeTimeout(timer, inLegacySession));
        }

        super.succeeded();

        // With a timeout of 3, counted ticks set the timer to 2, 1 and 0. At 0 the actions run in
        // registration order and the service tears down.
        int countdown = timer.get() - 1;
        timer.set(countdown);
        if (countdown == 0) {
            onTimeoutRunnableList.forEach(Runnable::run);
            destroy();
        }
    }

    @Override
    public void changed(ObservableValue<? extends NativeLifecycle> observable, NativeLifecycle oldLifecycle, NativeLifecycle lifecycle) {
        // Once the primary window is closed, lifecycle changes only cancel the countdown.
        if (windowClosed.get()) {
            Platform.runLater(this::cancel);
            return;
        }
        // Any lifecycle change ends the initial startup phase for good, and the startup flag is
        // set again below if it applies.
        isStartupLifecycle.set(false);
        initialStartup.set(false);
        // A disconnected lifecycle only restarts the ping, and the ping result decides whether the
        // countdown starts.
        if (NativeLifecycle.RUNNING_DISCONNECTED.equals(lifecycle)) {
            Platform.runLater(noSessionPingService::restart);
        } else if (NativeLifecycle.isStartupLifecycle(lifecycle)) {
            isStartupLifecycle.set(true);
            Platform.runLater(noSessionPingService::restart);
        } else {
            Platform.runLater(this::cancel);
            Platform.runLater(noSessionPingService::cancel);
        }
    }
}
