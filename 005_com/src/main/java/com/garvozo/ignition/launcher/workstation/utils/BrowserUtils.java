/*
 * Opens the workstation browser windows for an application. It checks that the target gateway
 * answers and is at least the originating platform version, shows a progress modal, gets a
 * JxBrowser Engine, creates one Browser per usable display and wraps each one in a frame. Engines
 * are cached in a shared concurrent map keyed by their full EngineOptions. Engine creation runs
 * inside synchronized methods and under a file lock on the resources directory. Once the windows
 * open, bridges tie the secondary windows to the primary one, and an optional fallback redirect
 * switches to another application when the gateway stops answering, optionally returning later.
 * Results are handed on through CompletableFutures and SimpleService callbacks, so callers are
 * never blocked.
 */
package com.garvozo.ignition.launcher.workstation.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.service.GatewayConnectionService;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.service.StatusPingService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.OS;
import com.garvozo.ignition.launcher.workstation.bridge.WorkstationBridge;
import com.garvozo.ignition.launcher.workstation.callbacks.BrowserCallbacks;
import com.garvozo.ignition.launcher.workstation.callbacks.EngineCallbacks;
import com.garvozo.ignition.launcher.workstation.callbacks.NavigationCallbacks;
import com.garvozo.ignition.launcher.workstation.callbacks.NetworkCallbacks;
import com.garvozo.ignition.launcher.workstation.callbacks.PermissionCallbacks;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;
import com.garvozo.ignition.launcher.workstation.service.FallbackRedirectService;
import com.garvozo.ignition.launcher.workstation.service.SwingContinuityService;
import com.garvozo.ignition.launcher.workstation.ui.FallbackRedirectMissingModal;
import com.garvozo.ignition.launcher.workstation.ui.InitializeBrowserModal;
import com.garvozo.ignition.launcher.workstation.ui.WorkstationApplication;
import com.garvozo.ignition.launcher.workstation.ui.swing.BrowserFrame;
import com.garvozo.ignition.launcher.workstation.ui.swing.BrowserWindow;
import com.teamdev.jxbrowser.VersionInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.SandboxNotSupportedException;
import com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException;
import com.teamdev.jxbrowser.engine.WidevineActivationStatus;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.os.EnvironmentException;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Screen;

import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.bundleGet;
import static com.garvozo.ignition.launcher.workstation.ui.WorkstationApplication.getApplication;
import static com.garvozo.ignition.launcher.workstation.utils.WorkstationCommUtil.updateProject;

/**
 * Static-only holder; every member is static and the constructor refuses instantiation.
 */
public final class BrowserUtils {
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(BrowserUtils.class);
    /**
     * Default license key passed to getOptionsBuilder; a value in the ignition.jxBrowser.license
     * system property replaces it.
     */
    private static final String JXB_LICENSE =
        "YOUR_JXBROWSER_LICENSE_KEY";

    /**
     * System properties starting with this prefix become Chromium command-line switches; e.g.
     * ignition.chromium.switch.lang=de becomes --lang=de.
     */
    private static final String CHROMIUM_SWITCH_PREFIX = "ignition.chromium.switch.";

    /**
     * Shared prefix of the JxBrowser system properties read in this class, such as logLevel,
     * debug, devTools, widevine, renderMode and cacheLimit.
     */
    public static final String JX_BROWSER_PREFIX = "ignition.jxBrowser.";

    /**
     * System property whose value, when set, replaces the computed Chromium directory in
     * getOptionsBuilder.
     */
    public static final String CHROMIUM_DIR = JX_BROWSER_PREFIX + "chromiumDir";

    /**
     * Live engines keyed by the EngineOptions they were built from, so a request with equal
     * options reuses an engine. The ignition.jxBrowser.engines property (default 3) only sets the
     * initial capacity and does not cap the number of entries.
     */
    private static final Map<EngineOptions, Engine> ENGINES = new ConcurrentHashMap<>(
        Integer.getInteger(JX_BROWSER_PREFIX + "engines", 3)
    );

    public static final String JXBROWSER_LICENSE = BrowserUtils.JX_BROWSER_PREFIX + "license";
    public static final String DEFAULT_JXBROWSER_DIR = "jxbrowser";
    /**
     * Used as the last path element of the Chromium cache directory, so each JxBrowser version
     * keeps its own native binaries.
     */
    public static final String JX_BROWSER_VERSION = VersionInfo.version();

    /**
     * Turns openAsync's service into a CompletableFuture. Success, cancellation and failure all
     * complete it normally with the service's current value, so a failed launch is never reported
     * to the caller as an exception.
     */
    public static CompletableFuture<Set<BrowserWindow>> open(WorkstationApplicationBean applicationBean,
                                                             Runnable onCancel, boolean fromShortcut,
                                                             WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode) {
        CompletableFuture<Set<BrowserWindow>> windowFuture = new CompletableFuture<>();

        // Passes false for isFallbackLaunch, so the windows opened here may set up a fallback
        // redirect.
        SimpleService<Set<BrowserWindow>> windows = openAsync(applicationBean, onCancel, false, fromShortcut, linuxSandboxMode);

        windows.setOnSucceeded(evt -> windowFuture.complete(windows.getValue()));
        windows.setOnCancelled(evt -> windowFuture.complete(windows.getValue()));
        windows.setOnFailed(evt -> windowFuture.complete(windows.getValue()));

        return windowFuture;
    }

    /**
     * Control flow: a GatewayConnectionService checks the gateway, the success handler validates
     * version and project, and then openAsyncImpl runs on the FX thread behind a progress modal.
     * Every branch completes windowFuture, and every early exit uses an empty set. The returned
     * service only waits on windowFuture, so cancelling it disposes the gateway service and turns
     * implicit FX exit back on.
     */
    private static SimpleService<Set<BrowserWindow>> openAsync(WorkstationApplicationBean applicationBean,
                                                               Runnable onCancel, boolean isFallbackLaunch,
                                                               boolean fromShortcut,
                                                               WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode) {
        // The value is upper-cased before Level.valueOf, so it must name a Level constant; e.g.
        // "debug" becomes DEBUG.
        if (System.getProperty(JX_BROWSER_PREFIX + "logLevel") != null) {
            Logger.level(Level.valueOf(System.getProperty(JX_BROWSER_PREFIX + "logLevel").toUpperCase(Locale.ROOT)));
        }

        // Single result shared by every branch below; the service returned at the end blocks on
        // it.
        CompletableFuture<Set<BrowserWindow>> windowFuture = new CompletableFuture<>();

        // Confirm the gateway is alive
        var gatewayService = new GatewayConnectionService(
            applicationBean,
            fromShortcut,
            isFallbackLaunch,
            applicationBean.getTimeout(),
            applicationBean.getRetries()
        );
        // Connection failure is logged and reported as no windows, never as an exceptional
        // completion.
        gatewayService.setOnFailed(e -> {
            LOGGER.errorf("Unable to retrieve information about the target gateway", gatewayService.getException());
            windowFuture.complete(Collections.emptySet());
        });
        gatewayService.setOnCancelled(e -> {
            LOGGER.debugf("Connection attempt cancelled");
            windowFuture.complete(Collections.emptySet());
        });
        gatewayService.setOnSucceeded((e) -> {
            // Record the found gateway info
            GatewayInfoBean gatewayInfoBean = gatewayService.getValue();
            // The service is disposed as soon as its value is read, because nothing else here
            // reads it again.
            gatewayService.dispose();

            // A null gateway info counts as a cancelled launch. openFallback relies on onCancel
            // being run here to flag its own cancellation.
            if (gatewayInfoBean == null) {
                if (onCancel != null) {
                    onCancel.run();
                }
                windowFuture.complete(Collections.emptySet());
                return;
            }

            // Rejects gateways older than WorkstationLauncher.ORIGINATION_PLATFORM_VERSION before
            // anything is stored on the bean.
            Version gatewayVersion = Version.parse(gatewayInfoBean.getPlatformVersion());
            // Only allow gateways at or above the originating platform version
            if (!isCompatibleGateway(gatewayVersion)) {
                new ErrorModal(
                    bundleGet("Launch.Version.Unsupported"),
                    bundleGet("Launch.Version.Unsupported.Details")
                );
                windowFuture.complete(Collections.emptySet());
                return;
            }
            // Gateway info is stored on the bean only after the version check has passed.
            applicationBean.setGatewayInfo(gatewayInfoBean);

            // Shortcut launches refresh the project first. A missing project shows a modal whose
            // action is Platform::exit, and the launch ends with no windows.
            if (fromShortcut) {
                try {
                    updateProject(applicationBean, applicationBean.getTimeout());
                } catch (WorkstationCommUtil.ProjectNotFoundException projectMissing) {
                    new ErrorModal(
                        bundleGet("Launch.Error.Project.Missing"),
                        bundleGet("Launch.Error.Project.Missing.Message"),
                        Platform::exit,
                        false
                    );
                    windowFuture.complete(Collections.emptySet());
                    return;
                }
            }

            // Create a progress modal which mouse events are not discarded
            StringProperty message = new SimpleStringProperty(bundleGet("Launch.Header"));
            StringProperty details = new SimpleStringProperty(bundleGet("Launch.Message.Init"));

            // Calls come from background service threads, so each detail text is posted to the FX
            // thread before the bound property is set.
            Consumer<String> update = s -> Platform.runLater(() -> details.set(s));
            // Picks the last display flagged primary, or index 0 if none is flagged; e.g. with
            // flags [false, true, true] primaryIndex becomes 2.
            int primaryIndex = 0;
            List<WorkstationApplicationBean.Display> displays = applicationBean.getDisplayList();
            for (int i = 0; i < displays.size(); i++) {
                if (displays.get(i).isPrimary()) {
                    primaryIndex = i;
                }
            }
            Screen primary;
            try {
                // Uses the bean's display index as an FX screen index. If the index is past the
                // connected screens, get throws and the config error modal below ends the launch;
                // e.g. index 2 with two screens.
                primary = Optional.of(Screen.getScreens().get(primaryIndex)).orElseGet(Screen::getPrimary);
            } catch (IndexOutOfBoundsException badIndex) {
                new ErrorModal(
                    bundleGet("Launch.Page.Config.Error"),
                    bundleGet("Launch.Page.Config.Error.Details")
                );
                windowFuture.complete(Collections.emptySet());
                return;
            }

            // Both the modal and openAsyncImpl start on the FX thread, because openAsyncImpl reads
            // Screen and registers service handlers.
            Platform.runLater(() -> {
                InitializeBrowserModal initializeBrowserModal = new InitializeBrowserModal(message, details, primary);
                final CompletableFuture<Set<BrowserWindow>> openImpl = openAsyncImpl(
                    applicationBean, gatewayInfoBean, update, fromShortcut, isFallbackLaunch, linuxSandboxMode
                );
                // The modal closes on every outcome, and an exception from openImpl is passed on
                // to windowFuture.
                openImpl.whenComplete((browserWindows, thrown) -> {
                    initializeBrowserModal.close();
                    if (thrown != null) {
                        windowFuture.completeExceptionally(thrown);
                    } else {
                        windowFuture.complete(browserWindows);
                    }
                });

                // Closing the modal cancels openImpl, and openAsyncImpl's whenComplete hook then
                // cancels the browser-creation service.
                initializeBrowserModal.setExitEvent(cancelled -> openImpl.cancel(true));
            });
        });
        // Started only after every handler is attached, so no outcome can be missed.
        gatewayService.start();

        // This task blocks a worker thread on windowFuture.get until one of the branches above
        // completes it.
        SimpleService<Set<BrowserWindow>> cancellable = new SimpleService<>(windowFuture::get);

        cancellable.setOnCancelled(c -> {
            gatewayService.dispose();
            Platform.setImplicitExit(true);
        });

        cancellable.start();
        return cancellable;
    }

    /**
     * Builds the engine and browsers on a background service, then creates and wires the frames in
     * its success handler. The returned future completes with the opened windows, or with an empty
     * set on cancellation or failure.
     */
    private static CompletableFuture<Set<BrowserWindow>> openAsyncImpl(WorkstationApplicationBean applicationBean,
                                                                       GatewayInfoBean gatewayInfoBean,
                                                                       Consumer<String> update,
                                                                       boolean fromShortcut,
                                                                       boolean isFallbackLaunch,
                                                                       WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode) {
        CompletableFuture<Set<BrowserWindow>> doneOpening = new CompletableFuture<>();

        // Screen count snapshot used by the display filter below. Displays with no page, or with
        // an index at or past this count, are dropped; e.g. with two screens a display at index 2
        // is skipped.
        int screenCount = Screen.getScreens().size();

        // Use the engine to setup any events and more
        update.accept(bundleGet("Launch.Message.Configuring"));

        // Filter displays to configure
        List<WorkstationApplicationBean.Display> displays = applicationBean.getDisplayList()
            .stream()
            .filter(it -> it.getPage() != null && !"".equals(it.getPage()) && it.getIndex() < screenCount)
            .toList();


        // Runs off the FX thread. Creates one Browser per kept display, capped at the number of
        // screens. The success handler pairs the browsers with displays by position.
        SimpleService<List<Browser>> getBrowsers = new SimpleService<>(() -> {
            update.accept(bundleGet("Launch.Message.Engine"));

            // orElseThrow turns a missing engine into a service failure, which the failure handler
            // reports with an error modal.
            Engine engine = BrowserUtils.getOrCreateEngine(
                BrowserUtils.getRenderingMode(), linuxSandboxMode, JXB_LICENSE, update
            )
                .orElseThrow();

            NetworkCallbacks.apply(engine.network());
            PermissionCallbacks.apply(engine.permissions());

            // Caps browsers at the lower of screens and kept displays; e.g. three screens and two
            // displays give two browsers.
            int size = Math.min(Screen.getScreens().size(), displays.size());
            List<Browser> browsers = new ArrayList<>(size);

            update.accept(bundleGet("Launch.Message.Browsers"));

            // create a config for every screen configured to show content
            for (int i = 0; i < size; i++) {
                Browser browser = engine.newBrowser();
                browser.zoom().disable();

                BrowserCallbacks.apply(browser, applicationBean.getBrowserTabMode());
                NavigationCallbacks.apply(browser.navigation());

                // With the debug flag set, the remote debugging URL is logged. If the browser
                // reports none, the URL falls back to localhost on DEBUG_PORT, the port
                // getOptionsBuilder configures under the same flag.
                if (Boolean.getBoolean(JX_BROWSER_PREFIX + "debug")) {
                    String remoteDebugUrl = browser.devTools().remoteDebuggingUrl()
                        .orElse("http://localhost:" + WorkstationLauncher.DEBUG_PORT);
                    LOGGER.warnf("Debugging URL: %s", remoteDebugUrl);
                }

                if (Boolean.getBoolean(JX_BROWSER_PREFIX + "devTools")) {
                    browser.devTools().show();
                }

                browsers.add(browser);
            }
            return browsers;
        });

        // A cancelled build yields no windows; no browsers are returned to this handler.
        getBrowsers.setOnCancelled((e) -> {
            doneOpening.complete(Collections.emptySet());
        });

        // Failure updates the modal text, logs the cause and shows an error modal before
        // completing with no windows.
        getBrowsers.setOnFailed(e -> {
            update.accept(bundleGet("Launch.Error.Browsers"));
            LOGGER.errorf(
                bundleGet("Launch.Error.Browsers"),
                bundleGet("Launch.Error.Browsers.Message"),
                e.getSource().getException()
            );
            new ErrorModal(bundleGet("Launch.Error.Browsers"), bundleGet("Launch.Error.Browsers.Message"));

            doneOpening.complete(Collections.emptySet());
        });

        getBrowsers.setOnSucceeded(e -> {
            List<Browser> browsers = getBrowsers.getValue();

            // browserWindows is the set returned to callers; browserWindowMap lets the bridges
            // find each browser's frame.
            Set<BrowserWindow> browserWindows = new HashSet<>(browsers.size());
            Map<Browser, BrowserWindow> browserWindowMap = new HashMap<>(browsers.size());
            BrowserWindow primaryWindow = null;

            update.accept(bundleGet("Launch.Message.Views"));
            int displayIndex = 0;
            for (Browser browser : browsers) {
                // The i-th browser gets the i-th filtered display, which stays in bounds because
                // the browser count never exceeds displays.size().
                WorkstationApplicationBean.Display display = displays.get(displayIndex++);
                BrowserWindow window = new BrowserFrame(applicationBean, gatewayInfoBean, display, browser);
                // The first window is primary until a display flagged primary appears, and any
                // later flagged display takes over; e.g. displays [A, B(primary)] make B's window
                // primary.
                if (display.isPrimary() || primaryWindow == null) {
                    primaryWindow = window;
                }
                browserWindowMap.put(browser, window);
                browserWindows.add(window);
            }

            // The first window stands in when no remaining display is marked primary; with no
            // windows at all, the launch completes with the empty set.
            if (primaryWindow == null) {
                doneOpening.complete(browserWindows);
                return;
            }

            // Bridges are wired and the primary engine is put under continuity monitoring before
            // any window opens.
            BrowserUtils.initWorkstationBridges(primaryWindow, browserWindowMap);
            SwingContinuityService.monitor(
                new SwingContinuityService.TrackableEngine(primaryWindow.getBrowser().engine())
            );

            // Setup fallback redirect if it's enabled
            if (!isFallbackLaunch) {
                // Fallback launches skip this step, so a fallback application never sets up a
                // redirect of its own.
                BrowserUtils.initFallbackRedirect(primaryWindow, browserWindows, applicationBean, fromShortcut, linuxSandboxMode);
            }

            // Windows open only after bridges and redirect are in place.
            browserWindows.forEach(BrowserWindow::open);

            doneOpening.complete(browserWindows);
        });
        getBrowsers.start();
        // Only an explicit cancel of doneOpening, such as from the modal's exit event, stops the
        // browser service. Normal completions leave it alone.
        doneOpening.whenComplete((result, thrown) -> {
            if (doneOpening.isCancelled()) {
                getBrowsers.cancel();
            }
        });

        return doneOpening;
    }

    /**
     * Chooses the fallback application: for shortcut launches the bean's portable fallback if set,
     * otherwise a lookup by name. If none is found, a modal is shown and the original may be
     * reopened. Otherwise the fallback opens as a fallback launch, and with auto-return enabled
     * the original gateway is pinged until it runs again.
     */
    private static void openFallback(WorkstationApplicationBean applicationBean,
                                     boolean fromShortcut, WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode) {
        String fallbackName = applicationBean.getFallbackRedirectApplication();
        WorkstationApplicationBean fallback = null;
        if (fromShortcut && applicationBean.getPortableFallbackApplication() != null) {
            fallback = applicationBean.getPortableFallbackApplication();
        }
        if (fallback == null) {
            fallback = getApplication(fallbackName);
        }

        // Set by the onCancel callback, which openAsync runs when the fallback gateway returns no
        // info; the listener below then stops the ping.
        BooleanProperty openCancelled = new SimpleBooleanProperty(false);

        if (fallback == null) {
            LOGGER.warnf("Fallback redirect application '%s' is missing", fallbackName);
            // The modal is built on the FX thread; with auto-return enabled, the original
            // application is reopened when that future completes.
            FxUtils.supplyFxFuture(
                () -> new FallbackRedirectMissingModal(fallbackName, applicationBean.getFallbackRedirectAutoReturnEnabled())
            ).whenComplete((fallbackRedirectMissingModal, throwable) -> {
                if (applicationBean.getFallbackRedirectAutoReturnEnabled()) {
                    BrowserUtils.open(applicationBean, null, fromShortcut, linuxSandboxMode);
                }
            });
        } else {
            var openService = openAsync(fallback, () -> openCancelled.set(true), true, fromShortcut, linuxSandboxMode);
            if (applicationBean.getFallbackRedirectAutoReturnEnabled()) {
                // When auto-return is enabled, ping the original gateway and reopen the original
                // application once it is running again.
                StatusPingService originalGatewayService = new StatusPingService(
                    applicationBean.getAllGatewayAddresses()
                );
                // When the original gateway reports RUNNING, the original reopens and the fallback
                // windows close. If they already exist they close now, otherwise the succeeded
                // handler is replaced so they close on arrival. Pinging then stops.
                originalGatewayService.valueProperty().addListener((observable, oldValue, newValue) -> {
                    if (GatewayCommUtil.ContextState.RUNNING == newValue) {
                        BrowserUtils.open(applicationBean, null, fromShortcut, linuxSandboxMode);

                        if (openService.getValue() != null) {
                            openService.cancel();   // Cancel any busy progress indicator
                            Platform.runLater(() -> openService.getValue().forEach(BrowserWindow::close));
                        } else {
                            // Replacing the handler drops the EngineClosed hook installed below,
                            // so in this branch engine closure does not stop the ping.
                            openService.setOnSucceeded((e) -> Platform.runLater(() -> openService.getValue().forEach(BrowserWindow::close)));
                        }
                        originalGatewayService.cancel(); // Cancel any further ping attempts
                    }
                });
                // Closing the first fallback window's engine stops pinging the original gateway.
                openService.setOnSucceeded(event -> {
                    if (openService.getValue() != null) {
                        openService.getValue()
                            .stream()
                            .findFirst()
                            .ifPresent(browserWindow ->
                                browserWindow.getBrowser().engine().on(
                                    EngineClosed.class,
                                    closed -> Platform.runLater(originalGatewayService::cancel)
                                )
                            );
                    }
                });
                // A cancelled fallback launch also stops the ping, since nothing would be left to
                // close.
                openCancelled.addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        originalGatewayService.cancel();
                    }
                });
                // Started only after every listener above is attached.
                originalGatewayService.start();
            }
        }
    }


    /**
     * Build up the chromium switch configuration (a list of CLI flags in " --key=value " format)
     */
    private static List<String> createChromiumSwitches() {
        // Each matching property loses its prefix and becomes a switch; an empty value gives a
        // bare flag. E.g. ignition.chromium.switch.disable-gpu= gives --disable-gpu, and
        // ignition.chromium.switch.lang=de gives --lang=de. Output order follows HashMap
        // iteration, so it is not fixed.
        Map<String, String> switches = new HashMap<>(2);
        System.getProperties().forEach((key, value) -> {
            if (key instanceof String
                && !"".equals(key)
                && ((String) key).startsWith(CHROMIUM_SWITCH_PREFIX)) {
                String chromeSwitch = ((String) key).replace(CHROMIUM_SWITCH_PREFIX, "");
                if (value instanceof String) {
                    switches.put(chromeSwitch, (String) value);
                } else {
                    switches.put(chromeSwitch, null);
                }
            }
        });

        return switches.entrySet()
            .stream()
            .map((kv) -> {
                if (!"".equals(kv.getValue())) {
                    return "--" + kv.getKey() + "=" + kv.getValue();
                } else {
                    return "--" + kv.getKey();
                }
            })
            .toList();
    }

    /**
     * Closes and removes the cached {@link Engine} matching the given options, if there is one.
     */
    public static synchronized void shutdown(EngineOptions options) {
        // The engine leaves the cache before it closes, so getOrCreateEngine cannot hand it out
        // again. Closing runs on the AWT thread, at once if already there, otherwise queued, so
        // the success log may come before the close has run. Null or unknown options only log an
        // error.
        LOGGER.tracef("Shutting down JxBrowser engine using cache dir %s.", prettyPrintEngineOptions(options));
        if (options != null && ENGINES.containsKey(options)) {
            Engine target = ENGINES.remove(options);
            if (target != null) {
                if (!target.isClosed()) {
                    try {
                        if (EventQueue.isDispatchThread()) {
                            target.close();
                        } else {
                            EventQueue.invokeLater(target::close);
                        }
                        LOGGER.tracef("Successfully shut down browser engine...");
                    } catch (Throwable ex) {
                        LOGGER.warnf("There was a problem shutting down browser engine", ex);
                    }
                    LOGGER.tracef("Engine has been closed for options \n%s", BrowserUtils.prettyPrintEngineOptions(options));
                } else {
                    LOGGER.debugf("Engine requested for closure was already closed.");
                }
            }
        } else {
            LOGGER.errorf("No engine found matching existing criteria");
        }
    }

    /**
     * Retrieves the {@link Engine} instance from the cache, or creates and configures a new one if necessary.
     * Returns an {@link Optional}, as there may have been an {@link IOException} thrown when attempting
     * to operate on the resources.
     */
    public static synchronized Optional<Engine> getOrCreateEngine(EngineOptions.Builder optionsBuilder,
                                                                  Consumer<String> updateMessage,
                                                                  WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode) throws SandboxNotSupportedException {
        // Returns empty if the platform check fails. Otherwise it reuses a cached open engine with
        // equal options, or evicts a closed one and creates a new engine under the resource lock.
        // On Linux it retries without the sandbox unless the sandbox is required. EngineCallbacks
        // run on every successful return, reused engines included, and any other exception is
        // logged and gives whatever engine was set.
        try {
            Environment.checkEnvironment();
        } catch (EnvironmentException e) {
            LOGGER.errorf("Could not initialize browser Engine, platform is not supported.");
            Environment.traceEnvironment();
            return Optional.empty();
        }

        // Built once; cache lookups depend on EngineOptions equality, so any differing option,
        // such as the user data dir, creates a separate engine.
        EngineOptions options = optionsBuilder.build();
        Path chromeDir = options.chromiumDir();
        LOGGER.debugf("JxBrowser initializing with options using config dir of %s", chromeDir);

        Engine engine = null;
        try {
            // check if we have already initialized a working engine
            if (ENGINES.containsKey(options)) {
                Engine maybeFunctional = ENGINES.get(options);
                if (maybeFunctional != null && !maybeFunctional.isClosed()) {
                    updateMessage.accept("Re-using Engine");
                    LOGGER.debugf("Valid browser Engine identified, using existing instance");
                    engine = maybeFunctional;
                } else {
                    ENGINES.remove(options);
                    LOGGER.tracef("Browser Engine closed or not found, initializing new Engine...");
                }
            }

            // no usable engine cached, so create a new one
            if (engine == null) {
                LOGGER.debugf(
                    "No existing engine found, initializing new Engine instance with options:\n%s\n",
                    prettyPrintEngineOptions(options));
                updateMessage.accept("Creating Engine");

                try {
                    // Creation holds the cross-process resource lock, so two launchers never
                    // unpack native files into the resources directory at the same time.
                    engine = runResourceLockedAction(() -> Engine.newInstance(options));

                    if (Boolean.getBoolean(JX_BROWSER_PREFIX + "widevine")) {
                        LOGGER.infof("enabling Widevine support");
                        // join blocks this background thread until activation reports a status.
                        WidevineActivationStatus status = engine.widevine().activate().join();
                        switch (status) {
                            case ACTIVATED -> LOGGER.debugf("Activated Widevine support");
                            case ACTIVATION_FAILED -> LOGGER.debugf("Widevine activation failed");
                            // The restarted engine uses the same options and is the instance that
                            // gets cached; it is created after the resource lock has been
                            // released.
                            case RESTART_REQUIRED -> {
                                // Need to restart the engine and then activate widevine
                                engine.close();
                                engine = Engine.newInstance(options);
                                engine.widevine().activate().join();
                            }
                            default -> LOGGER.debugf("Widevine not supported");
                        }
                    }

                    // Cached only after any Widevine handling, so the cache always holds the final
                    // instance.
                    ENGINES.put(options, engine);

                } catch (SandboxNotSupportedException e) {
                    // On Linux, retry without the sandbox unless it is explicitly required
                    if (OS.isLinux() && linuxSandboxMode != WorkstationGlobalConfig.LinuxSandboxMode.ENABLED) {
                        // Recurses with the builder's sandbox disabled, which changes the options
                        // and so the cache key; LinuxSandboxMode.ENABLED skips this retry.
                        return getOrCreateEngine(optionsBuilder.disableSandbox(), updateMessage, linuxSandboxMode);
                    } else {
                        // When the sandbox is required or the OS is not Linux, engine stays null
                        // and the call returns empty.
                        LOGGER.errorf("Failed to initialized required browser user namespace sandboxing", e);
                    }
                } catch (UserDataDirectoryAlreadyInUseException | IOException e) {
                    // A busy user data directory or lock failure gives empty, which makes the
                    // private overload try the next numbered user data directory.
                    return Optional.empty();
                }
                LOGGER.debugf("New Engine initialized!");
            }

            if (engine == null) {
                LOGGER.errorf("Browser engine not initialized for chromium path %s!", chromeDir.toFile().getAbsolutePath());
            } else {
                updateMessage.accept("Configuring Engine");
                EngineCallbacks.apply(engine);
            }
        } catch (Exception ex) {
            LOGGER.errorf("Failed to start Browser Engine with options\n %s.", prettyPrintEngineOptions(options), ex);
        }

        return Optional.ofNullable(engine);
    }

    /**
     * Tries successive user data folders until an engine is obtained. Numbering starts at the
     * current cache size, and the loop allows limit retries after the first attempt. E.g. two
     * cached engines and the default limit of 10 try folders 2 to 12, eleven attempts in all.
     */
    private static synchronized Optional<Engine> getOrCreateEngine(RenderingMode renderingMode,
                                                                   WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode,
                                                                   String jxbLicense,
                                                                   Consumer<String> updateMessage) {
        LOGGER.debugf(bundleGet("Launch.Message.Engine.Configuration"));
        updateMessage.accept(bundleGet("Launch.Message.Engine.Configuration"));
        int tries = 0;
        int limit = Integer.getInteger(JX_BROWSER_PREFIX + "cacheLimit", 10);
        int instanceCount = ENGINES.size();

        EngineOptions.Builder optionsBuilder = BrowserUtils.getOptionsBuilder(renderingMode, linuxSandboxMode, jxbLicense, instanceCount++);
        Optional<Engine> engine = getOrCreateEngine(optionsBuilder, updateMessage, linuxSandboxMode);
        while (engine.isEmpty() && tries++ < limit) {
            optionsBuilder = BrowserUtils.getOptionsBuilder(renderingMode, linuxSandboxMode, jxbLicense, instanceCount++);
            engine = getOrCreateEngine(optionsBuilder, updateMessage, linuxSandboxMode);
        }
        return engine;
    }

    private static EngineOptions.Builder getOptionsBuilder(final RenderingMode mode,
                                                           WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode,
                                                           final String jxbLicense,
                                                           int instanceCount) {
        // Chromium binaries go under <redirected cache>/cache/resources/jxbrowser, then an aarch64
        // folder on macOS, then the JxBrowser version. User data goes under <redirected
        // cache>/clientlauncher-data/workstationUserData/<instanceCount>.
        var defaultChromiumDir = LaunchUtil.getRedirectedCacheDir()
            .resolve("cache")
            .resolve("resources")
            .resolve(BrowserUtils.DEFAULT_JXBROWSER_DIR);

        // Any macOS host gets the aarch64 subfolder, since isMacOS alone satisfies this condition.
        if (OS.isMacOSArm() || OS.isMacOS()) {
            defaultChromiumDir = defaultChromiumDir.resolve("aarch64");
        }

        String cacheDir = defaultChromiumDir.resolve(JX_BROWSER_VERSION)
            .toAbsolutePath()
            .toString();

        String userDataDir = LaunchUtil.getRedirectedCacheDir()
            .resolve("clientlauncher-data")
            .resolve("workstationUserData")
            .toAbsolutePath()
            .toString();

        // The system property wins over the passed key, and CHROMIUM_DIR likewise wins over the
        // computed cache dir.
        String license = System.getProperty(BrowserUtils.JXBROWSER_LICENSE, jxbLicense);

        Path chromiumDir = Paths.get(System.getProperty(BrowserUtils.CHROMIUM_DIR, cacheDir));

        int debugPort = WorkstationLauncher.DEBUG_PORT;

        // Each instanceCount gets its own user data folder, so parallel engines never share one.
        // The language comes from the default locale, falling back to US English when no match
        // exists.
        EngineOptions.Builder builder = EngineOptions.newBuilder(mode)
            .userDataDir(Paths.get(Path.of(userDataDir).resolve(String.valueOf(instanceCount)).toString()))
            .language(Language.of(Locale.getDefault()).orElse(Language.ENGLISH_US))
            .licenseKey(license)
            .enableAutoplay()
            .chromiumDir(chromiumDir);

        if (Boolean.getBoolean(BrowserUtils.JX_BROWSER_PREFIX + "debug")) {
            LOGGER.infof("Enabling remote debugging");
            builder.remoteDebuggingPort(debugPort);
        }
        if (Boolean.getBoolean(BrowserUtils.JX_BROWSER_PREFIX + "h264")) {
            LOGGER.infof("Enabling H.264 support");
            builder.enableProprietaryFeature(ProprietaryFeature.H_264);
        }
        if (Boolean.getBoolean(BrowserUtils.JX_BROWSER_PREFIX + "hevc")) {
            LOGGER.infof("Enabling HEVC support");
            builder.enableProprietaryFeature(ProprietaryFeature.HEVC);
        }
        if (Boolean.getBoolean(BrowserUtils.JX_BROWSER_PREFIX + "aac")) {
            LOGGER.infof("Enabling AAC support");
            builder.enableProprietaryFeature(ProprietaryFeature.AAC);
        }

        // Unless the allowGoogleOptimizations property is true, Chromium's optimization-guide
        // downloads and hint fetching are switched off.
        if (!Boolean.getBoolean(BrowserUtils.JX_BROWSER_PREFIX + "allowGoogleOptimizations")) {
            builder.addSwitch(
                "--disable-features="
                    + "OptimizationGuideModelDownloading,"
                    + "OptimizationHintsFetching,"
                    + "OptimizationTargetPrediction,"
                    + "OptimizationHints"
            );
        }

        // Switches from ignition.chromium.switch.* properties are added after the built-in ones.
        createChromiumSwitches()
            .forEach(builder::addSwitch);

        // Only DISABLED turns the sandbox off up front; other modes keep it, and getOrCreateEngine
        // decides whether to retry without it.
        if (OS.isLinux() && linuxSandboxMode == WorkstationGlobalConfig.LinuxSandboxMode.DISABLED) {
            builder.disableSandbox();
        }

        return builder;
    }

    /**
     * Creates the primary bridge first, because each secondary bridge is built with a reference to
     * it. Every bridge gets the full window list, primary included, and is told when its window
     * closes.
     */
    public static void initWorkstationBridges(
        BrowserWindow primaryWindow,
        Map<Browser, BrowserWindow> browserWindowMap
    ) {
        // Create our control handlers so we can expose them via lambda when we create/load browsers
        final List<BrowserWindow> allWindows = browserWindowMap.values().stream().toList();
        final WorkstationBridge primary = new WorkstationBridge(primaryWindow, allWindows);
        primary.initializeBrowserCallbacks();  // This needs to be done immediately to avoid an html race condition
        primaryWindow.whenClosed(primary::notifyClosed);

        for (Map.Entry<Browser, BrowserWindow> pair : browserWindowMap.entrySet()) {
            // Skipped by equality with the primary window, which already has the primary bridge.
            if (pair.getValue().equals(primaryWindow)) {
                // Primary screen will use the spawned primary bridge
                continue;
            }
            WorkstationBridge bridge = new WorkstationBridge(
                pair.getKey(),
                pair.getValue(),
                primary,
                allWindows
            );
            pair.getValue().whenClosed(bridge::notifyClosed);
            // Secondary callbacks are set up after the close hook, unlike the primary, whose
            // callbacks are set up first.
            bridge.initializeBrowserCallbacks();
        }
    }

    public static void initFallbackRedirect(
        BrowserWindow primaryWindow,
        Set<BrowserWindow> browserWindows,
        WorkstationApplicationBean applicationBean,
        boolean fromShortcut, WorkstationGlobalConfig.LinuxSandboxMode linuxSandboxMode
    ) {
        // Does nothing unless the bean enables fallback redirect.
        if (!applicationBean.getFallbackRedirectEnabled()) {
            return;
        }
        // Watches the gateway addresses through the primary window. After the configured delay,
        // the timeout opens the fallback application and closes all windows on the FX thread.
        FallbackRedirectService redirectService = new FallbackRedirectService(
            primaryWindow,
            browserWindows,
            applicationBean.getAllGatewayAddresses(),
            applicationBean.getFallbackRedirectDelay()
        );
        redirectService.onTimeout(() -> {
            openFallback(applicationBean, fromShortcut, linuxSandboxMode);
            Platform.runLater(() -> browserWindows.forEach(BrowserWindow::close));
        });
        // Stops the redirect service once the primary engine closes, so a closed launch cannot
        // trigger a redirect.
        primaryWindow.getBrowser().engine().on(EngineClosed.class, event -> Platform.runLater(redirectService::destroy));
    }

    /**
     * Null-safe text dump for logs: one indented line per option, with empty optionals shown as
     * "<unknown>", under a header naming the options class.
     */
    public static String prettyPrintEngineOptions(EngineOptions options) {
        if (options == null) {
            return "EngineOptions is null.";
        }
        String unk = "<unknown>";
        String header = options.getClass().getName() + ":\n  ";
        String autoplayEnabled = "autoplayEnabled: " + options.isAutoplayEnabled();
        String chromeDir = "chromiumDir: " + options.chromiumDir();
        String chromiumSwitches = "chromiumSwitches: [" + String.join(", ", options.switches()) + "]";
        String fileAccessAllowed =
            "fileAccessFromFilesAllowed: " + options.isFileAccessFromFilesAllowed();
        String gpuDisabled = "isGpuDisabled: " + options.isGpuDisabled();
        String incognito = "isIncognitoEnabled:" + options.isIncognitoEnabled();
        String language = "language:" + options.language();
        String debugPort = "remoteDebugginPort: " + options.remoteDebuggingPort()
            .map(Object::toString)
            .orElse(unk);
        String renderingMode = "renderingMode: " + options.renderingMode().name();
        String sandbox = "isSandboxDisabled: " + options.isSandboxDisabled();
        String secureOriginWhitelist = "secureOriginWhitelist: [" + String.join(
            ", ",
            options.secureOriginWhiteList()
        ) + "]";
        String touchMenuEnabled = "isTouchMenuEnabled: " + !options.isTouchMenuDisabled();
        String userAgent = "userAgent: " + options.userAgent()
            .map(Object::toString)
            .orElse(unk);
        String userDataDir = "userDataDir:" + options.userDataDir();
        String webSecurityDisabled = "webSecurityDisabled: " + options.isWebSecurityDisabled();
        String diskCacheSize = "diskCacheSize: " + options.diskCacheSize()
            .map(Object::toString)
            .orElse(unk);
        String passwordStore = "passwordStore: " + options.passwordStore()
            .map(Object::toString)
            .orElse(unk);
        StringJoiner joiner = new StringJoiner("\n  ");
        joiner.add(autoplayEnabled);
        joiner.add(chromeDir);
        joiner.add(chromiumSwitches);
        joiner.add(diskCacheSize);
        joiner.add(fileAccessAllowed);
        joiner.add(gpuDisabled);
        joiner.add(incognito);
        joiner.add(language);
        joiner.add(passwordStore);
        joiner.add(debugPort);
        joiner.add(renderingMode);
        joiner.add(sandbox);
        joiner.add(secureOriginWhitelist);
        joiner.add(touchMenuEnabled);
        joiner.add(userAgent);
        joiner.add(userDataDir);
        joiner.add(webSecurityDisabled);

        return header + joiner + "\n";
    }

    /**
     * Render mode can be requested through system JInfo props, however it defaults to HARDWARE_ACCELERATED when
     * nothing is specified
     */
    private static RenderingMode getRenderingMode() {
        // Reads JX_BROWSER_PREFIX + "renderMode" and upper-cases it, so the value must name a
        // RenderingMode constant; e.g. "off_screen" becomes OFF_SCREEN.
        if (System.getProperty("ignition.jxBrowser.renderMode") != null) {
            final RenderingMode mode = RenderingMode.valueOf(System.getProperty("ignition.jxBrowser.renderMode")
                .toUpperCase());
            LOGGER.infof("Rendering mode overridden to '%s'", mode);
            return mode;
        }
        return RenderingMode.HARDWARE_ACCELERATED;
    }

    /**
     * A gateway equal to the originating platform version is accepted; only older versions fail.
     */
    public static boolean isCompatibleGateway(Version gatewayVersion) {
        return gatewayVersion.compareTo(WorkstationLauncher.ORIGINATION_PLATFORM_VERSION) >= 0;
    }

    /**
     * The resources directory is used by processes to download native executables/shared libraries, and keep them
     * around for caching. This makes it so that every process is taking turns checking/downloading those and can't
     * blow away each other's resource dirs by accident. The main side-effect is that this may cause quite a lot of
     * resource locking being performed. The benefit is that the resource dir won't get purged by another instance
     * midway through say, downloading something.
     *
     * @return the return value of the passed lambda
     * @throws IOException if the resource locking fails
     */
    public static <T> T runResourceLockedAction(Supplier<T> supplier) throws IOException {

        // Directories are created first because opening the lock file with CREATE does not create
        // missing parent folders.
        final Path resourceDir = LaunchUtil.getRedirectedCacheDir().resolve("cache").resolve("resources");
        final Path resourceLock = resourceDir.resolve("resources.lck");

        if (Files.notExists(resourceDir)) {
            Files.createDirectories(resourceDir);
        }

        // channel.lock blocks until an exclusive lock is held. Both lock and channel are released
        // when the try block exits, whether the supplier returns or throws.
        try (FileChannel channel = FileChannel.open(
            resourceLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE
        ); FileLock ignored = channel.lock()) {
            return supplier.get();
        }
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private BrowserUtils() {
        throw new UnsupportedOperationException("Utility class!");
    }
}
