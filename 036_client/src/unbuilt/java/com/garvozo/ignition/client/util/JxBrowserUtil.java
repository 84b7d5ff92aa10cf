/*
 * Creates, caches and shuts down JxBrowser Chromium engines, and adds helpers for browsers built
 * on them. Engine options come from a resource directory, a license and system properties,
 * including ignition.chromium.switch.* switches and a Linux sandbox mode. getOrCreateEngine reuses
 * an open engine whose options are equal to the requested ones, and otherwise creates one while
 * holding a file lock in the resource directory. It then caches the engine in ENGINES until
 * shutdown removes it or it is found closed. Other helpers verify TLS certificates against the
 * application's trust managers, turn mouse-wheel events into zoom steps, log navigation events and
 * print engine options.
 */
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.launch.util.CertificateUtilities;
import com.garvozo.ignition.client.launch.util.OS;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.teamdev.jxbrowser.VersionInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.PasswordStore;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.SandboxNotSupportedException;
import com.teamdev.jxbrowser.engine.Theme;
import com.teamdev.jxbrowser.engine.WidevineActivationStatus;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.CertVerificationError;
import com.teamdev.jxbrowser.net.tls.Certificate;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.os.EnvironmentException;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.ui.event.MouseWheel;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.awt.EventQueue;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class JxBrowserUtil {

    /**
     * Any system property whose key starts with this prefix becomes a Chromium switch once the
     * prefix is removed, e.g. ignition.chromium.switch.disable-gpu becomes --disable-gpu.
     */
    private static final String chromiumSwitchPrefix = "ignition.chromium.switch.";
    private static final String jxBrowserPrefix = "ignition.jxBrowser.";
    
    private static final LoggerEx log = LogUtil.getLogger("designer.JXBrowserUtil");

    /**
     * System property that, when set, replaces the versioned cache path that builder computes for
     * the Chromium directory.
     */
    public static final String CHROMIUM_DIR = jxBrowserPrefix + "chromiumDir";
    public static final String DEBUG_PORT = jxBrowserPrefix + "debugPort";
    public static final int DEFAULT_DEBUG_PORT = 9222;

    /**
     * Engines that have been created, keyed by the options they were built with.
     */
    private static final Map<EngineOptions, Engine> ENGINES = new ConcurrentHashMap<>(2);

    public static final String JXBROWSER_LICENSE = jxBrowserPrefix + "license";

    /**
     * Subdirectory of the resource directory that holds the default Chromium directories.
     */
    public static final String DEFAULT_JXBROWSER_DIR = "jxbrowser";

    /**
     * Used as the last path segment of the default Chromium directory, so each JxBrowser version
     * unpacks into its own folder.
     */
    public static final String JX_BROWSER_VERSION = VersionInfo.version();

    private static final String JXBROWSER_LOGGER_NAME = "com.teamdev.jxbrowser";
    /**
     * Lets initializeJulLogger install the SLF4J bridge at most once per JVM.
     */
    private static final AtomicBoolean JUL_INITIALIZED = new AtomicBoolean(false);
    /**
     * Read once when the class loads, so changing the sandbox property later has no effect on this
     * JVM.
     */
    private static final LinuxSandboxMode SANDBOX_MODE = LinuxSandboxMode.fromSystem();

    private JxBrowserUtil() {
    }

    /**
     * Initialize a logger for jxBrowser that uses SLF4J.  After this is called the first time, future calls
     * will be a no-op.
     */
    private static void initializeJulLogger() {
        // getAndSet makes only the first caller continue, even when several threads arrive
        // together. Later calls never retry, even if this first attempt did not attach the
        // handler.
        if (JUL_INITIALIZED.getAndSet(true)) return;

        // make sure this actually exists before we try to send logs to JUL
        LogUtil.getLogger(JXBROWSER_LOGGER_NAME);

        // Attaches the bridge to the java.util.logging logger named for the JxBrowser package, so
        // JxBrowser's JUL output reaches SLF4J.
        SLF4JBridgeHandler slf4JBridgeHandler = new SLF4JBridgeHandler();
        Logger jxBrowserLogger = Logger.getLogger(JXBROWSER_LOGGER_NAME);
        if (jxBrowserLogger != null) {
            jxBrowserLogger.addHandler(slf4JBridgeHandler);

            // A null property makes valueOf throw NullPointerException, and a name that is not a
            // Level constant makes it throw IllegalArgumentException. Both cases log a warning and
            // fall back to WARNING.
            String level = SystemProps.JX_BROWSER_LOG_LEVEL.getValueOrNull();
            try {
                com.teamdev.jxbrowser.logging.Logger.level(Level.valueOf(level));
            } catch (IllegalArgumentException | NullPointerException e) {
                log.warnf("Unknown jxbrowser.logging.level value of %s", level);
                com.teamdev.jxbrowser.logging.Logger.level(Level.WARNING);
            }
        }
    }

    /**
     * Combine system properties `ignition.chromium.switch.*` into a list of chromium switches.
     */
    private static List<String> createChromiumSwitches() {
        // Keys are switch names with the prefix removed. A duplicate name after stripping keeps
        // whichever value is put last.
        Map<String, String> switches = new HashMap<>(2);
        System.getProperties().forEach((key, value) -> {
            // Keys are checked as String because System.getProperties is a Hashtable of Object
            // keys and values.
            if (
                key instanceof String
                    && StringUtils.isNotEmpty((String) key)
                    && ((String) key).startsWith(chromiumSwitchPrefix)
            ) {
                String chromeSwitch = ((String) key).replace(chromiumSwitchPrefix, "");
                if (value instanceof String) {
                    switches.put(chromeSwitch, (String) value);
                } else {
                    // A non-String value is stored as null, which the mapping below turns into a
                    // bare flag.
                    switches.put(chromeSwitch, null);
                }
            }
        });

        // A value such as proxy-server=host:8080 gives --proxy-server=host:8080. An empty or null
        // value gives only --name. The order of the list follows HashMap iteration and is not
        // defined.
        return switches.entrySet().stream().map(entry -> {
            if (StringUtils.isNotEmpty(entry.getValue())) {
                return "--" + entry.getKey() + "=" + entry.getValue();
            } else {
                return "--" + entry.getKey();
            }
        }).toList();
    }


    /**
     * Handles Chromium's certificate callback. When Chromium reported no errors, or a certificate
     * cannot be converted to X.509, it returns defaultAction and leaves the decision to Chromium.
     * Otherwise it offers the chain to each X509TrustManager from CertificateUtilities in turn.
     * The first manager that accepts the chain settles the answer: valid if the host name matches
     * the server certificate, defaultAction if it does not.
     */
    public static VerifyCertificateCallback.Response verifyCertificate(VerifyCertificateCallback.Params params) {
        List<CertVerificationError> verificationErrors = params.verificationErrors();

        Optional<X509Certificate> optServerCert = params.certificate().toX509Certificate();

        if (optServerCert.isEmpty()) return VerifyCertificateCallback.Response.defaultAction();

        X509Certificate serverCert = optServerCert.get();
        List<Certificate> intermediates = params.intermediateCertificates();
        int countOfIntermediates = intermediates.size();
        // The server certificate goes at index 0 and intermediates follow in the order given,
        // matching the leaf-first order that checkServerTrusted expects. With two intermediates
        // the array has length 3.
        X509Certificate[] chain = new X509Certificate[countOfIntermediates + 1];
        chain[0] = serverCert;
        for (int i = 0; i < countOfIntermediates; i++) {
            Certificate intermediate = intermediates.get(i);
            Optional<X509Certificate> optIntermediateCert = intermediate.toX509Certificate();
            // One unconvertible intermediate abandons the whole check, because a chain with a gap
            // cannot be validated.
            if (optIntermediateCert.isEmpty()) return VerifyCertificateCallback.Response.defaultAction();
            X509Certificate intermediateCert = optIntermediateCert.get();
            chain[i + 1] = intermediateCert;
        }

        // Trace logs full certificate dumps. Debug logs only the subject names, to keep the output
        // short.
        if (log.isTraceEnabled()) {
            log.tracef("Server Certificate Chain: %s", Arrays.stream(chain).collect(Collectors.toList()));
        } else if (log.isDebugEnabled()) {
            log.debugf("Server Certificate Chain: %s", Arrays
                .stream(chain).map(X509Certificate::getSubjectX500Principal).collect(Collectors.toList()));
        }

        // Trust managers are consulted only to override a rejection by Chromium, never to reject a
        // chain that Chromium already accepts.
        if (!verificationErrors.isEmpty()) {
            TrustManager[] trustManagers;
            try {
                trustManagers = CertificateUtilities.getTrustManagers();
            } catch (Exception e) {
                LogUtil.logOncePerMinute(log, org.apache.log4j.Level.ERROR, org.apache.log4j.Level.DEBUG,
                    "Unable to load trust managers", e);
                return VerifyCertificateCallback.Response.defaultAction();
            }

            for (int i = 0; i < trustManagers.length; i++) {
              // Trust managers of other types cannot check an X.509 chain, so they are skipped.
              if (!(trustManagers[i] instanceof X509TrustManager)) continue;

              try {
                ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, "UNKNOWN");
              } catch (CertificateException e) {
                log.debugf("Trust manager at position %d does not trust certificate chain", i, e);
                // A rejecting manager only moves the loop on to the next one. If none accept, the
                // method falls through to defaultAction.
                continue;
              }

              log.debugf("Trust manager at position %d trusts certificate chain", i);
              String hostname = params.host().value();

              // Apache HttpClient's verifier matches the host against the certificate's subject
              // alternative names or common name and throws SSLException on mismatch.
              DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
              try {
                hostnameVerifier.verify(hostname, serverCert);
              } catch (SSLException e) {
                log.debugf("Server hostname '%s' is not listed on its certificate", hostname, e);
                // A host-name mismatch returns at once, so the remaining trust managers are never
                // tried once one has trusted the chain.
                return VerifyCertificateCallback.Response.defaultAction();
              }
              log.debugf("Server hostname '%s' is listed on its certificate", hostname);

              return VerifyCertificateCallback.Response.valid();
            }

        }

        return VerifyCertificateCallback.Response.defaultAction();
    }


    /**
     * Synchronized together with getOrCreateEngine, so an engine cannot be closed while it is
     * being looked up or cached. On the AWT event thread close runs inline. Elsewhere it runs on
     * the common pool, and the caller waits at most 5 seconds; a timeout or failure is only logged
     * as a warning.
     */
    public static synchronized void shutdown(@Nullable EngineOptions options) {

        log.debugf("Shutting down JxBrowser engine using cache dir %s.", prettyPrintEngineOptions(options));

        // Lookup relies on EngineOptions equality, so the caller must pass options equal to those
        // the engine was created with. Null or unknown options only produce an info log.
        if (options != null && ENGINES.containsKey(options)) {
            Engine target = ENGINES.get(options);

            if (target != null) {
                if (!target.isClosed()) {
                    try {
                        if (EventQueue.isDispatchThread()) {
                            target.close();
                        } else {
                            CompletableFuture
                                .runAsync(target::close)
                                .get(5, TimeUnit.SECONDS);
                        }
                        log.trace("Successfully shut down JxBrowser...");
                    } catch (Exception ex) {
                        log.warn("There was a problem shutting down JxBrowser", ex);
                    }

                    log.tracef("Engine has been closed for options \n%s", prettyPrintEngineOptions(options));
                } else {
                    log.debug("Engine requested for closure was already closed.");
                }
            }

            // The entry is removed even when close failed or timed out, so the next request with
            // these options builds a fresh engine.
            ENGINES.remove(options);
        } else {
            log.infof("No equal options found for options object:\n%s\n", prettyPrintEngineOptions(options));
        }

    }

    /**
     * Returns an empty Optional when the platform is unsupported or creation fails. Callers must
     * hold onto the same options, because ENGINES is keyed by the built EngineOptions and shutdown
     * needs an equal key to find the engine.
     */
    public synchronized static Optional<Engine> getOrCreateEngine(
        @NonNull Path resourceDir,
        EngineOptions.@NonNull Builder optionsBuilder
    ) {
        try {
            Environment.checkEnvironment();
        } catch (EnvironmentException e) {
            log.error("Could not initialize browser Engine, platform is not supported.");
            Environment.traceEnvironment();
            return Optional.empty();
        }
        // Installs logging before any engine exists, so the engine's startup messages are bridged
        // too.
        initializeJulLogger();

        EngineOptions options = optionsBuilder.build();
        Path chromeDir = options.chromiumDir();
        log.debugf("JxBrowser initializing with options using config dir of %s", chromeDir);

        Engine engine = null;

        try {
            if (ENGINES.containsKey(options)) {
                Engine maybeFunctional = ENGINES.get(options);
                // A cached engine that has since closed is dropped and replaced, so callers never
                // get a closed instance from the cache.
                if (maybeFunctional != null && !maybeFunctional.isClosed()) {
                    log.debug("Valid browser Engine identified, using existing instance");
                    engine = maybeFunctional;
                } else {
                    ENGINES.remove(options);
                    log.trace("Browser Engine closed or not found, initializing new Engine...");
                }
            }

            if (engine == null) {
                log.debugf("No existing engine found, initializing new Engine instance with options:\n%s\n",
                    prettyPrintEngineOptions(options));
                // The file lock serialises engine creation between processes that share
                // resourceDir. The synchronized modifier covers threads within this JVM.
                engine = runResourceLockedAction(resourceDir, () -> Engine.newInstance(options));
                initPermissionsCallbacks(engine);

                if (SystemProps.JX_BROWSER_ENABLE_WIDEVINE.getValue()) {
                    log.infof("enabling Widevine support");
                    // join blocks this thread, which still holds the class lock, until activation
                    // finishes.
                    WidevineActivationStatus status = engine.widevine().activate().join();
                    switch (status) {
                        case ACTIVATED:
                            log.debug("Activated Widevine support");
                            break;
                        case ACTIVATION_FAILED:
                            log.debug("Widevine activation failed");
                            break;
                        // Widevine needs a restart, so the engine is closed and recreated under
                        // the lock with the same options and callbacks. The second activation's
                        // result is not checked.
                        case RESTART_REQUIRED:
                            engine.close();
                            engine = runResourceLockedAction(resourceDir, () -> Engine.newInstance(options));
                            initPermissionsCallbacks(engine);
                            engine.widevine().activate().join();
                            break;
                        default:
                            log.debug("Widevine not supported");
                            break;
                    }
                }

                // The engine is cached only after the Widevine step, so the map holds the final
                // instance and never the one closed for a restart.
                ENGINES.put(options, engine);
                initEngineCrashLog(engine);

                log.debugf("New Engine initialized!");
            }

            // Applied to reused engines as well as new ones, so every successful call leaves the
            // light theme set.
            engine.setTheme(Theme.LIGHT);
        } catch (SandboxNotSupportedException e) {
            if (Platform.getCurrent().getOperatingSystem() == Platform.OperatingSystem.Linux && SANDBOX_MODE != LinuxSandboxMode.ENABLED) {
                // On Linux, when the mode is not ENABLED, the call is retried with the sandbox
                // disabled on the same builder. Java monitors are reentrant, so the recursive
                // synchronized call does not block itself. With ENABLED mode, or on another OS,
                // the error is logged and an empty Optional is returned.
                return getOrCreateEngine(resourceDir, optionsBuilder.disableSandbox());
            } else {
                log.errorf("Failed to initialized required browser user namespace sandboxing", e);
            }
        } catch (Exception e) {
          log.errorf("Failed to start Browser Engine with options\n %s.", prettyPrintEngineOptions(options), e);
        }

        return Optional.ofNullable(engine);
    }

    private static void initEngineCrashLog(Engine engine) {
        // The crash listener logs the exit code of an engine that dies. It is attached only to an
        // engine that is still open.
        if (engine != null && !engine.isClosed()) {
            engine.on(EngineCrashed.class,
                event ->
                    log.errorf("Browser Engine has reported a crash with exit code %s: %s",
                        event.exitCode(), event.toString())
            );
        }
    }

    /**
     * Builds the default options from builder. A userDataDir gives a persistent profile in that
     * directory; null gives incognito mode, which keeps no profile.
     */
    public static synchronized Optional<Engine> getOrCreateEngine(
        @NonNull Path resourceDir,
        @NonNull RenderingMode renderingMode,
        @NonNull String jxbLicense,
        @Nullable String userDataDir
    ) {
        log.debug("Initializing JxBrowser for launch context...");
        var builder = builder(resourceDir, renderingMode, jxbLicense);

        if (userDataDir != null) {
            builder.userDataDir(Paths.get(userDataDir));
        } else {
            builder.enableIncognito();
        }

        return getOrCreateEngine(resourceDir, builder);
    }

    private static EngineOptions buildOptions(
        Path resourceDir,
        RenderingMode mode,
        String jxbLicense
    ) {
        return builder(resourceDir, mode, jxbLicense).build();
    }

    /**
     * The default Chromium directory is resourceDir/jxbrowser/<version>, with an extra aarch64
     * folder on macOS. The CHROMIUM_DIR property overrides it, and a license from SystemProps wins
     * over the jxbLicense argument.
     */
    private static EngineOptions.Builder builder(
        Path resourceDir,
        RenderingMode mode,
        String jxbLicense
    ) {
        Path defaultChromiumDir = resourceDir.resolve(DEFAULT_JXBROWSER_DIR);
        // Both macOS values get the aarch64 subfolder.
        if (OS.get() == OS.MACOS_ARM || OS.get() == OS.MACOS) {
            defaultChromiumDir = defaultChromiumDir.resolve("aarch64");
        }

        // For resourceDir /opt/res on Linux this gives the absolute path
        // /opt/res/jxbrowser/<JX_BROWSER_VERSION>.
        String cacheDir = defaultChromiumDir.resolve(JX_BROWSER_VERSION).toAbsolutePath().toString();
        String license = Objects.requireNonNullElse(SystemProps.JX_BROWSER_LICENSE.getValueOrNull(), jxbLicense);


        Path chromiumDir = Paths.get(System.getProperty(CHROMIUM_DIR, cacheDir));

        Integer debugPort = SystemProps.JX_BROWSER_DEBUG_PORT.getValue();

        EngineOptions.Builder builder =EngineOptions
            .newBuilder(mode)
            .remoteDebuggingPort(debugPort)
            .language(Language.ENGLISH_US)
            .licenseKey(license)
            .chromiumDir(chromiumDir);

        if (SystemProps.JX_BROWSER_ENABLE_H264.getValue()) {
            log.infof("enabling H.264 support");
            builder.enableProprietaryFeature(ProprietaryFeature.H_264);
        }

        if (SystemProps.JX_BROWSER_ENABLE_AAC.getValue()) {
            log.infof("enabling AAC support");
            builder.enableProprietaryFeature(ProprietaryFeature.AAC);
        }

        // DISABLED turns the sandbox off up front. BEST_EFFORT leaves it on and relies on the
        // SandboxNotSupportedException fallback in getOrCreateEngine.
        if (Platform.getCurrent().getOperatingSystem() == Platform.OperatingSystem.Linux && SANDBOX_MODE == LinuxSandboxMode.DISABLED) {
            log.warnf("disabling namespace sandbox");
            builder.disableSandbox();
        }

        // User-supplied switches are added last, after all the options set above.
        createChromiumSwitches().forEach(builder::addSwitch);
        return builder;
    }

    /**
     * Steps the zoom by 10 percent: up when deltaY is positive, down otherwise, including zero.
     * The result is rounded up to a multiple of 10 and clamped to at most 500 when zooming in and
     * at least 10 when zooming out. From zoom 1.25, 125 becomes 135, which rounds to 140 going up;
     * going down, 115 rounds to 120.
     */
    public static int zoomPercentFromMouseWheelEvent(MouseWheel mouseEvent, ZoomLevel previousZoom) {
        boolean isPositive = mouseEvent.deltaY() > 0;
        double currentZoomPercent = previousZoom.value() * 100.0;
        int newZoom = isPositive ?
            TypeUtilities.toInteger(currentZoomPercent) + 10 :
            TypeUtilities.toInteger(currentZoomPercent) - 10;
        // Java's % keeps the sign, so a negative value also rounds toward zero-up. From 0.05,
        // 5-10=-5 and -5%10=-5, giving -5+10+5=10.
        newZoom = (newZoom % 10) != 0 ? newZoom + 10 - (newZoom % 10) : newZoom;
        return isPositive ? Math.min(newZoom, 500) : Math.max(newZoom, 10);
    }

    public static void neverAskToSavePasswords(@NonNull Browser browser) {
        // Answers every save-password prompt in this browser with never-save, so no credentials
        // are stored.
        browser.set(SavePasswordCallback.class, (params, tell) -> tell.neverSave());
    }

    /**
     * Logs each navigation lifecycle event at info level. When urlField is given, it is updated
     * with the URL of each NavigationStarted event.
     */
    public static void initNavLifecycleObserverLogging(
        @NonNull Browser browser,
        @Nullable JTextField urlField
    ) {
        Navigation nav = browser.navigation();
        nav.on(LoadStarted.class,    event ->
            log.info("LoadStarted event."));
        nav.on(NavigationStarted.class,  event -> {
                if (urlField != null) {
                    urlField.setText(event.url());
                }
                log.info("NavigationStarted event.");
            }
        );
        nav.on(NavigationFinished.class,     event ->
            log.info("NavigationFinished event."));
        nav.on(FrameDocumentLoadFinished.class,  event ->
            log.info("FrameDocumentLoadFinished event."));
        nav.on(FrameLoadFinished.class,  event ->
            log.info("FrameLoadFinished event."));
        nav.on(LoadFinished.class,   event ->
            log.info("LoadFinished event."));
        nav.on(FrameLoadFailed.class,    event ->
            log.info("FrameLoadFailed event."));
        nav.on(NavigationEvent.class,    event ->
            log.info("NavigationEvent event."));
        nav.on(NavigationRedirected.class,   event ->
            log.info("NavigationRedirected event."));
    }

    private static void initPermissionsCallbacks(Engine engine) {
        // Only local-network access and the two clipboard permissions are granted. Every other
        // permission request, such as camera or geolocation, is denied.
        engine.permissions().set(RequestPermissionCallback.class, (params, tell) -> {
                PermissionType type = params.permissionType();
                if (
                    type == PermissionType.LOCAL_NETWORK_ACCESS ||
                        type == PermissionType.CLIPBOARD_READ_WRITE ||
                        type == PermissionType.CLIPBOARD_SANITIZED_WRITE
                ) {
                    tell.grant();
                } else {
                    tell.deny();
                }
            }
        );
    }

    // Runs the supplier while holding an exclusive file lock inside the resource directory.
    private static <T> T runResourceLockedAction(Path resourceDir, Supplier<T> supplier) throws Exception {
        // The lock file lives in the resource directory itself, so every process using that
        // directory contends for the same lock.
        Path resourceLock = resourceDir.resolve("resources.lck");

        // The directory must exist before FileChannel.open can create the lock file inside it.
        if (Files.notExists(resourceDir)) {
            Files.createDirectories(resourceDir);
        }

        // CREATE makes the lock file on first use. channel.lock() blocks until no other process
        // holds the lock, and try-with-resources releases it even when the supplier throws.
        try (
            FileChannel channel = FileChannel.open(resourceLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock ignored = channel.lock()
        ) {
            return supplier.get();
        }
    }

    /**
     * Builds a multi-line description for logs, with one indented line per option. Null options
     * give a fixed message, and an empty Optional field prints <unknown>.
     */
    public static String prettyPrintEngineOptions(@Nullable EngineOptions options) {
        if (options == null) {
            return "EngineOptions is null.";
        }

        String unk = "<unknown>";

        String header = options.getClass().getName() + ":\n  ";

        String autoplayEnabled = "autoplayEnabled: " + options.isAutoplayEnabled();

        String chromeDir = "chromiumDir: " + options.chromiumDir();

        String chromiumSwitches = "chromiumSwitches: [" + String.join(", ",options.switches()) + "]";

        String fileAccessAllowed = "fileAccessFromFilesAllowed: " + options.isFileAccessFromFilesAllowed();

        String gpuDisabled = "isGpuDisabled: " + options.isGpuDisabled();

        String incognito = "isIncognitoEnabled:" + options.isIncognitoEnabled();

        String language = "language:" + options.language();

        String remoteDebuggingPort = "remoteDebugginPort: " + (options.remoteDebuggingPort().isPresent() ? options.remoteDebuggingPort().get().toString() : unk);

        String renderingMode = "renderingMode: " + options.renderingMode().name();

        String sandbox = "isSandboxDisabled: " + options.isSandboxDisabled();

        String secureOriginWhitelist = "secureOriginWhitelist: [" + String.join(", ", options.secureOriginWhiteList()) + "]";

        String touchMenuEnabled = "isTouchMenuEnabled: " + options.isTouchMenuDisabled();

        String userAgent = "userAgent: " + (options.userAgent().isPresent() ? options.userAgent().get() : "<unknown user agent value>");

        String userDataDir = "userDataDir:" + options.userDataDir();

        String webSecurityDisabled = "webSecurityDisabled: " + options.isWebSecurityDisabled();

        String diskCacheSize = "diskCacheSize: " + (options.diskCacheSize().isPresent() ? options.diskCacheSize().get().toString() : unk);

        String passwordStore = "passwordStore: " + (options.passwordStore().isPresent() ? options.passwordStore().get().toString() : unk);

        // The header ends with the same newline and two spaces as this delimiter, so every option
        // line is indented equally.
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
        joiner.add(remoteDebuggingPort);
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
     * Controls the Linux Chromium sandbox. DISABLED turns it off when options are built,
     * BEST_EFFORT falls back to no sandbox if Chromium refuses it, and ENABLED makes that refusal
     * an error.
     */
    private enum LinuxSandboxMode {
        DISABLED, BEST_EFFORT, ENABLED;

        private static LinuxSandboxMode fromSystem() {
            // The property defaults to BEST_EFFORT when unset.
            return fromString(System.getProperty("ignition.jxBrowser.sandboxMode", "BEST_EFFORT"));
        }

        private static LinuxSandboxMode fromString(String value) {
            // Only DISABLE and ENABLE, in any case, select a fixed mode. Any other text, including
            // the constant names DISABLED and ENABLED, gives BEST_EFFORT. Locale.ROOT keeps the
            // conversion independent of the default locale, so a Turkish locale cannot change the
            // i in disable.
            return switch (value.toUpperCase(Locale.ROOT)) {
                case "DISABLE" -> DISABLED;
                case "ENABLE" -> ENABLED;
                default -> BEST_EFFORT;
            };
        }
    }

}
