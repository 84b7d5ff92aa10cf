package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.util.CertificateUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.VersionInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.InterceptRequestCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;
import com.teamdev.jxbrowser.net.tls.Certificate;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.os.EnvironmentException;
import com.teamdev.jxbrowser.ui.KeyModifiers;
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
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Some shared idioms around initializing and working with a JxBrowser engine and its resources.
 */
public final class JxBrowserUtil {
    private static final String CHROMIUM_SWITCH_PREFIX = "ignition.chromium.switch.";
    private static final String JX_BROWSER_PREFIX = "ignition.jxBrowser.";

    private static final LoggerEx log = LogUtil.getLogger("designer.JXBrowserUtil");

    /**
     * System property for the Chromium directory used by JxBrowser
     */
    public static final String CHROMIUM_DIR = JX_BROWSER_PREFIX + "chromiumDir";

    /**
     * Defines the Chrome DevTool port which is used for remote debugging. Default is 9222
     */
    public static final String DEBUG_PORT = JX_BROWSER_PREFIX + "debugPort";
    public static final int DEFAULT_DEBUG_PORT = 9222;

    /**
     * System property for the JxBrowser/Chromium user data directory
     */
    public static final String USER_DATA_DIRECTORY = JX_BROWSER_PREFIX + "userDataDir";

    /**
     * Engines are cached by their EngineOptions, so two requests share an engine only when their
     * options compare equal. Entries are added and removed only inside synchronized methods.
     */
    private static final Map<EngineOptions, Engine> ENGINES = new ConcurrentHashMap<>(2);

    private JxBrowserUtil() {
    }

    /**
     * System property for the JxBrowser license key
     */
    public static final String JXBROWSER_LICENSE = JX_BROWSER_PREFIX + "license";


    /**
     * Default folder name to find JxBrowser Chromium instances under the <code>resources</code> directory.
     */
    public static final String DEFAULT_JXBROWSER_DIR = "jxbrowser";

    /**
     * Jx Browser Version to use.  This should match a folder as defined above under <code>resources</code>.
     */
    public static final String JX_BROWSER_VERSION = VersionInfo.version();

    private static final String JXBROWSER_LOGGER_NAME = "com.teamdev.jxbrowser";

    /*
     * Chromium's Google traffic stays disabled unless this switch is set to true as a system property.
     */
    private static final String ENABLE_GOOGLE_TRAFFIC = "enable-google-traffic";

    /**
     * Flag to ensure we don't construct multiples of the Util Logger.
     */
    private static final AtomicBoolean JUL_INITIALIZED = new AtomicBoolean(false);

    /**
     * Set up the shared JUL Logger for JxBrowser and SLF4J
     */
    private static void initializeJulLogger() {
        // getAndSet makes the setup run at most once, even with concurrent callers. Later calls
        // return immediately, so the bridge handler is never added twice.
        if (JUL_INITIALIZED.getAndSet(true)) {
            return;
        }

        // Obtaining the logger through LogUtil first lets LogUtil set up the logger under this
        // name before the JUL handler is attached.
        LogUtil.getLogger(JXBROWSER_LOGGER_NAME);
        final SLF4JBridgeHandler slf4JBridgeHandler = new SLF4JBridgeHandler();
        final Logger jxBrowserLogger = Logger.getLogger(JXBROWSER_LOGGER_NAME);
        if (jxBrowserLogger != null) {
            jxBrowserLogger.addHandler(slf4JBridgeHandler);
            // JxBrowser's own logging is limited to warnings and above. Lower levels never reach
            // the SLF4J bridge.
            com.teamdev.jxbrowser.logging.Logger.level(Level.WARNING);
        }
    }

    /**
     * Creates the JxBrowser and Chromium switches from the system properties.
     * <p>
     * NOTE: The only JxBrowser or Chromium switches supported will be ones prefixed with <code>ignition.chromium.switch.</code>
     * followed by the full name of the switch without the leading "--". E.g. "enable-google-traffic".
     *
     * @return a list of all chromium switches set
     */
    @SuppressWarnings({"JavaDoc", "RedundantSuppression"})
    private static List<String> createChromiumSwitches() {
        Map<String, String> switches = new HashMap<>(2);
        System.getProperties().forEach((key, value) -> {
            if (key instanceof String && StringUtils.isNotEmpty((String) key)) {
                if (((String) key).startsWith(CHROMIUM_SWITCH_PREFIX)) {
                    // replace removes every occurrence of the prefix, not only the leading one.
                    // The rest of the key becomes the switch name, so
                    // "ignition.chromium.switch.foo" becomes "foo".
                    String chromeSwitch = ((String) key).replace(CHROMIUM_SWITCH_PREFIX, "");
                    if (value instanceof String) {
                        switches.put(chromeSwitch, (String) value);
                    }
                    else {
                        // A property with a non-String value keeps the switch but with no value.
                        // It then becomes a bare "--name" flag.
                        switches.put(chromeSwitch, null);
                    }
                }
            }
        });
        // An empty or null value gives "--name". Otherwise the result is "--name=value", so
        // "foo"="1" becomes "--foo=1". The order of the switches follows the HashMap and is not
        // fixed.
        return switches.entrySet().stream()
                .map(entry -> {
                    if (StringUtils.isNotEmpty(entry.getValue())) {
                        return "--" + entry.getKey() + "=" + entry.getValue();
                    }
                    else {
                        return "--" + entry.getKey();
                    }
                })
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Creates a standard certificate validation response.
     * <ol>
     *     <li>If the server certificate chain can't be read, or the default verification reports no issues, then
     *     the system's default validation is applied.</li>
     *     <li>If the server certificate is trusted and the hostname is listed on the certificate, then a valid
     *     certificate response is returned.</li>
     *     <li>If none of the above are met, then the system's default validation is applied.</li>
     * </ol>
     *
     * @param params the validation parameters obtained from the client on which the certificate
     *               is running to be verified.
     */
    public static VerifyCertificateCallback.Response verifyCertificate(VerifyCertificateCallback.Params params) {
        // If there are verification statuses then something seems wrong with the certificate used
        List<CertVerificationStatus> verificationStatuses = params.verificationStatuses();

        // If the leaf cannot be turned into an X509 certificate, Chromium's own verdict stands.
        Optional<X509Certificate> optServerCert = params.certificate().toX509Certificate();

        // If a certificate is not returned so use the platform default cert store results
        if (optServerCert.isEmpty()) {
            return VerifyCertificateCallback.Response.defaultAction();
        }

        X509Certificate serverCert = optServerCert.get();

        // Build the entire server certificate chain
        List<Certificate> intermediates = params.intermediateCertificates();
        int countOfIntermediates = intermediates.size();
        // Slot 0 holds the server certificate and the intermediates follow in the order they were
        // received. The trust managers check this leaf-first array.
        X509Certificate[] chain = new X509Certificate[countOfIntermediates + 1];
        chain[0] = serverCert;
        for (int i = 0; i < countOfIntermediates; i++) {
            Certificate intermediate = intermediates.get(i);
            Optional<X509Certificate> optIntermediateCert = intermediate.toX509Certificate();
            if (optIntermediateCert.isEmpty()) {
                // One unreadable intermediate gives up on the whole override, because a partial
                // chain cannot be checked.
                return VerifyCertificateCallback.Response.defaultAction();
            }
            X509Certificate intermediateCert = optIntermediateCert.get();
                chain[i + 1] = intermediateCert;
        }

        if (log.isTraceEnabled()) {
            log.tracef("Server Certificate Chain: %s", Arrays.stream(chain).collect(Collectors.toList()));
        }
        else if (log.isDebugEnabled()) {
            log.debugf("Server Certificate Chain: %s", Arrays.stream(chain)
                    .map(X509Certificate::getSubjectX500Principal)
                    .collect(Collectors.toList()));
        }

        // Only when the default verification reports issues do we check the chain against our own trust managers;
        // otherwise the default action is used
        if (!verificationStatuses.isEmpty()) {
            // The trust managers are loaded on every call that reaches this point. A failure to
            // load them falls back to Chromium's verdict rather than rejecting the certificate.
            TrustManager[] trustManagers;
            try {
                // Attempt to build the trust store which trusts trusted certificates
                trustManagers = CertificateUtilities.getTrustManagers();
            }
            catch (Exception e) {
                // Continue to use the default action
                LogUtil.logOncePerMinute(log, org.apache.log4j.Level.ERROR, org.apache.log4j.Level.DEBUG,
                        "Unable to load trust managers", e);
                return VerifyCertificateCallback.Response.defaultAction();
            }

            // Iterate through the different trust managers
            for (int i = 0; i < trustManagers.length; i++) {
                // Trust managers that are not X509TrustManager are skipped. If none accepts the
                // chain, the loop ends and the default action is used.
                if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        // Throws a CertificateException if anything hinky
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, "UNKNOWN");
                    }
                    // Try the next trust manager
                    catch (CertificateException e) {
                        log.debugf("Trust manager at position %d does not trust certificate chain", i, e);
                        continue;
                    }

                    // The first trust manager that accepts the chain decides the outcome. Later
                    // trust managers are never consulted.
                    log.debugf("Trust manager at position %d trusts certificate chain", i);

                    // Validate the hostname against the server certificate with Apache's hostname verifier
                    final String hostname = params.host().value();
                    DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

                    try {
                        // The hostname is checked against the leaf certificate only. A trusted
                        // chain for a different host still falls back to the default action.
                        hostnameVerifier.verify(hostname, serverCert);
                        log.debugf("Server hostname '%s' is listed on its certificate", hostname);
                        // This is the only path that marks a certificate valid. It needs both a
                        // non-empty status list and a trusted chain whose leaf names the host.
                        return VerifyCertificateCallback.Response.valid();
                    }
                    catch (SSLException e) {
                        log.debugf("Server hostname '%s' is not listed on its certificate", (Object) e);
                        return VerifyCertificateCallback.Response.defaultAction();
                    }
                }
            }
        }
        // This is reached when Chromium reported no issues, or when no X509 trust manager accepted
        // the chain.
        return VerifyCertificateCallback.Response.defaultAction();
    }

    /**
     * Shutdown the specific instance of the Jx Browser engine.
     */
    @SuppressWarnings({"UnusedReturnValue", "JavadocBlankLines"})
    public static synchronized void shutdown(@Nullable EngineOptions options) {
        log.debugf("Shutting down JxBrowser engine using cache dir %s.", prettyPrintEngineOptions(options));
        // Lookup is by EngineOptions equality. Options built separately with the same values find
        // the cached engine.
        if (options == null || !ENGINES.containsKey(options)) {
            log.infof("No equal options found for options object:\n%s\n", prettyPrintEngineOptions(options));
            return;
        }
        Engine target = ENGINES.get(options);
        if (target != null) {
            if (!target.isClosed()) {
                try {
                    // On the event dispatch thread the engine is closed directly. Otherwise the
                    // close runs on the common pool and waits up to five seconds. A timeout or
                    // failure is only logged, and the entry is still removed below.
                    if (EventQueue.isDispatchThread()) {
                        target.close();
                    } else {
                        // Off the event dispatch thread, close on a pool thread and wait up to five seconds
                        CompletableFuture.runAsync(target::close).get(5, TimeUnit.SECONDS);
                    }
                    log.trace("Successfully shut down JxBrowser...");
                }
                catch (Exception ex) {
                    log.warn("There was a problem shutting down JxBrowser", ex);
                }
                log.tracef("Engine has been closed for options \n%s", prettyPrintEngineOptions(options));
            }
            else {
                log.debug("Engine requested for closure was already closed.");
            }
        }

        // The entry is removed even when closing failed. A later getOrCreateEngine with these
        // options then builds a fresh engine.
        ENGINES.remove(options);
    }


    /**
     * Retrieves the matching Chromium Engine or creates a new one. {@link com.teamdev.jxbrowser.engine.Engine#close} should be invoked
     * when the instance is no longer needed.
     *
     * @param resourceDir    the resource directory, used to lock the Chromium resources while creating the Engine
     * @param options        options for Chromium that identify the Engine instance
     * @return the optional JxBrowser instance or empty on failure to create or find the Engine instance.
     */
    public static synchronized Optional<Engine> getOrCreateEngine(@Nonnull Path resourceDir, @Nonnull EngineOptions options) {
        Path chromeDir;
        Engine engine = null;
        try {
            // An unsupported platform returns empty before any logging setup or engine creation
            // happens.
            Environment.checkEnvironment();
        } catch (EnvironmentException e) {
            log.error("Could not initialize browser Engine, platform is not supported.");
            Environment.traceEnvironment();
            return Optional.empty();
        }

        initializeJulLogger();
        chromeDir = options.chromiumDir();

        log.debugf("JxBrowser initializing with options using config dir of %s", chromeDir);

        try {
            if (ENGINES.containsKey(options)) {
                Engine maybeFunctional = ENGINES.get(options);
                // A cached engine that has been closed is dropped and replaced. Callers never
                // receive a closed engine from the cache.
                if (maybeFunctional != null && !maybeFunctional.isClosed()) {
                    log.debug("Valid browser Engine identified, using existing instance");
                    engine = maybeFunctional;
                }
                else {
                    ENGINES.remove(options);
                    log.trace("Browser Engine closed or not found, initializing new Engine...");
                }
            }
            if (engine == null) {
                log.debugf("No existing engine found, initializing new Engine instance with options:\n%s\n",
                        prettyPrintEngineOptions(options));
                // Engine creation runs under the file lock on the resource directory, so processes
                // sharing that directory never create engines at the same time.
                engine = runResourceLockedAction(resourceDir, () -> Engine.newInstance(options));
                // Caching happens before the crash listener is attached. If creation throws,
                // nothing is cached and empty is returned.
                ENGINES.put(options, engine);
                initEngineCrashLog(engine);
                log.debugf("New Engine initialized!");
            }
            if (engine == null) {
                log.errorf("Browser engine not initialized for chromium path %s!", chromeDir.toFile().getAbsolutePath());
            }
        }
        catch (Exception e) {
            // All creation failures, including lock and I/O errors, are logged and turned into an
            // empty result rather than thrown.
            log.errorf("Failed to start Browser Engine with options\n %s.", prettyPrintEngineOptions(options), (Object) e);
        }

        return Optional.ofNullable(engine);
    }

    private static void initEngineCrashLog(Engine engine) {
        // A crash listener is only attached to an open engine.
        if (engine != null && !engine.isClosed()) {
            //noinspection Convert2MethodRef
            engine.on(EngineCrashed.class, event -> {
                log.errorf("Browser Engine has reported a crash with exit code %s: %s", event.exitCode(), event.toString());
            });
        }
    }

    public static boolean hasModifiers(KeyModifiers modifiers) {
        return modifiers.isShiftDown() || modifiers.isMetaDown() || modifiers.isAltDown() || modifiers.isControlDown() || modifiers.isAltGraphDown();
    }

    /**
     * Retrieve the browser Engine, initializing if needed.
     * Callers responsible for calling {@link JxBrowserUtil#shutdown(EngineOptions)} to release resources used during
     * processing served by this engine.
     *
     * @return the Engine to use for creating views. Empty if the platform is not supported or the Engine could not
     * be created.
     */

    public static synchronized Optional<Engine> getOrCreateEngine(@Nonnull LaunchContext launchContext, @Nonnull RenderingMode renderingMode, @Nonnull String jxbLicense) {
        log.debug("Initializing JxBrowser for launch context...");
        EngineOptions options = buildOptions(launchContext, renderingMode, jxbLicense);

        // Each call builds a fresh EngineOptions. Reuse depends on the cache key matching by
        // equality.
        return getOrCreateEngine(launchContext.getResourceDir().toPath(), options);
    }

    /**
     * Builds the EngineOptions for a JxBrowser and will include both JxBrowser specific values and Chromium switches.
     * <p>
     * Also, since they can be used standalone outside of any "core" context launcher paths must be supplied to be used
     * at launch.
     *
     * @param launchContext launch context to pull resources from
     * @param renderingMode rendering mode of the Engine
     * @param jxbLicense    jxbrowser license
     * @return a fully configured {@link EngineOptions} with all needed values set that can be used to launch
     * a {@link com.teamdev.jxbrowser.browser.Browser}.
     */
    private static EngineOptions buildOptions(LaunchContext launchContext, RenderingMode renderingMode, String jxbLicense) {
        final String defaultChromiumDir = launchContext.getResourceDir().toPath().resolve(DEFAULT_JXBROWSER_DIR)
                .resolve(JX_BROWSER_VERSION).toAbsolutePath().toString();
        // System properties override the supplied license, the default Chromium directory and the
        // default debug port.
        final String license = System.getProperty(JXBROWSER_LICENSE, jxbLicense);
        final Path chromiumDir = Paths.get(System.getProperty(CHROMIUM_DIR, defaultChromiumDir));
        // A debug port property that is missing or not a valid integer falls back to 9222.
        final Integer debugPort = Integer.getInteger(DEBUG_PORT, DEFAULT_DEBUG_PORT);

        final EngineOptions.Builder builder = EngineOptions.newBuilder(renderingMode)
                .remoteDebuggingPort(debugPort)
                .language(Language.ENGLISH_US)
                .licenseKey(license)
                .chromiumDir(chromiumDir);

        // Chromium traffic is disabled unless the enable-google-traffic switch property is exactly
        // "true".
        if (isTrafficDisabled()) {
            builder.disableChromiumTraffic();
        }

        // Switches are added after the built-in options, and every prefixed property becomes a
        // switch. This includes enable-google-traffic itself.
        createChromiumSwitches().forEach(builder::addSwitch);
        return builder.build();
    }

    private static boolean isTrafficDisabled() {
        // Boolean.getBoolean is true only for the case-insensitive value "true". Any other value
        // or an absent property keeps traffic disabled.
        return !Boolean.getBoolean(CHROMIUM_SWITCH_PREFIX + ENABLE_GOOGLE_TRAFFIC);
    }

    public static int zoomPercentFromMouseWheelEvent(MouseWheel mouseEvent, ZoomLevel previousZoom) {
        // Only a positive deltaY counts as zoom in. Zero and negative deltas both count as zoom
        // out.
        final boolean isPositive = mouseEvent.deltaY() > 0;
        // ZoomLevel holds a factor, so 1.25 becomes 125 percent here.
        final double currentZoomPercent = previousZoom.value() * 100;
        int newZoom = (isPositive)
                ? TypeUtilities.toInteger(currentZoomPercent) + 10
                : TypeUtilities.toInteger(currentZoomPercent) - 10;

        // Rounds up to the next multiple of ten, so zoom snaps to a grid of ten. Example: 115%
        // plus 10 gives 125, which becomes 130. For zoom out, 115 minus 10 gives 105, which also
        // becomes 110. A value already on the grid is unchanged.
        newZoom = newZoom % 10 != 0 ? newZoom + 10 - (newZoom % 10) : newZoom;

        // Clamps zooming in to at most 500% and zooming out to at least 10%. Only the bound for
        // the current direction is applied.
        return (isPositive) ? Math.min(newZoom, 500) : Math.max(newZoom, 10);
    }

    @SuppressWarnings("unused")
    public static void initNavLifecycleObserverLogging(@Nonnull Browser browser, @Nullable JTextField urlField) {
        browser.navigation().on(LoadStarted.class, event -> {
            log.info("LoadStarted event.");
        });
        browser.navigation().on(NavigationStarted.class, event -> {
            if (urlField != null) urlField.setText(event.url());
            log.info("NavigationStarted event.");
        });

        browser.navigation().on(NavigationFinished.class, event -> {
            log.info("NavigationFinished event.");
        });

        browser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            log.info("FrameDocumentLoadFinished event.");
        });

        browser.navigation().on(FrameLoadFinished.class, event -> {
            log.info("FrameLoadFinished event.");
        });

        browser.navigation().on(LoadFinished.class, event -> {
            log.info("LoadFinished event.");
        });

        browser.navigation().on(FrameLoadFailed.class, event -> {
            log.info("FrameLoadFailed event.");
        });

        browser.navigation().on(NavigationEvent.class, event -> {
            log.info("NavigationEvent event.");
        });

        browser.navigation().on(NavigationRedirected.class, event -> {
            log.info("NavigationRedirected event.");
        });
    }

    @SuppressWarnings("unused")
    private static void initNetworkCallbackLogging(Browser browser) {
        browser.engine().network().set(BeforeUrlRequestCallback.class, params -> {
            log.info("BeforeUrlRequestCallback");
            return BeforeUrlRequestCallback.Response.proceed();
        });
        browser.engine().network().set(BeforeStartTransactionCallback.class, params -> {
            log.info("BeforeStartTransactionCallback");
            return BeforeStartTransactionCallback.Response.proceed();
        });
        // BeforeUrlRequestCallback is registered a second time here, so this handler replaces the
        // one set above.
        browser.engine().network().set(BeforeUrlRequestCallback.class, params -> {
            log.info("BeforeUrlRequestCallback");
            return BeforeUrlRequestCallback.Response.proceed();
        });
        browser.engine().network().set(BeforeSendUploadDataCallback.class, params -> {
            log.info("BeforeSendUploadDataCallback");
            return BeforeSendUploadDataCallback.Response.proceed();
        });
        browser.engine().network().set(InterceptRequestCallback.class, params -> {
            log.info("InterceptRequestCallback");
            return InterceptRequestCallback.Response.proceed();
        });

    }

    /**
     * Internal helper to synchronize access to the chromiumDir/resources for this JxBrowser management system (via
     * JxBrowserUtil), by running the supplier while holding a file lock on <code>resources.lck</code> in the
     * resource directory.
     */
    private static <T> T runResourceLockedAction(Path resourceDir, Supplier<T> supplier) throws Exception {
        Path resourceLock = resourceDir.resolve("resources.lck");

        // The directory is created first so that FileChannel.open can create the lock file inside
        // it.
        if (Files.notExists(resourceDir)) {
            Files.createDirectories(resourceDir);
        }

        // CREATE makes the lock file on first use. channel.lock() blocks until no other process
        // holds it. Both the lock and the channel are released when the supplier returns or
        // throws.
        try (FileChannel channel = FileChannel.open(resourceLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            return supplier.get();
        }
    }


    /**
     * Provides a pretty string of the EngineOptions to allow for fast comparison between engine options.
     *
     * @return Pretty string for inspection of {@link EngineOptions}
     */
    public static String prettyPrintEngineOptions(@Nullable EngineOptions options) {
        if (options == null) {
            return "EngineOptions is null.";
        }

        // This placeholder is printed for optional values that are absent.
        final String unk = "<unknown>";
        final String header = options.getClass().getName() + ":\n  ";

        // Prepare values to be prettified.  These aren't all the values of the options
        final String autoplayEnabled = "autoplayEnabled: " + options.isAutoplayEnabled();
        final String chromeDir = "chromiumDir: " + options.chromiumDir();
        final String chromiumSwitches = "chromiumSwitches: [" + String.join(", ", options.switches()) + "]";
        final String fileAccessAllowed = "fileAccessFromFilesAllowed: " + options.isFileAccessFromFilesAllowed();
        final String gpuDisabled = "isGpuDisabled: " + options.isGpuDisabled();
        final String incognito = "isIncognitoEnabled:" + options.isIncognitoEnabled();
        final String language = "language:" + options.language();
        final String remoteDebuggingPort = "remoteDebugginPort: " + (options.remoteDebuggingPort().isPresent() ? options.remoteDebuggingPort().get().toString() : unk);
        final String renderingMode = "renderingMode: " + options.renderingMode().name();
        final String sandbox = "isSandboxDisabled: " + options.isSandboxDisabled();
        final String secureOriginWhitelist = "secureOriginWhitelist: [" + String.join(", ", options.secureOriginWhiteList()) + "]";
        // The label says enabled but the value comes from isTouchMenuDisabled, so the printed
        // value is the disabled flag.
        final String touchMenuEnabled = "isTouchMenuEnabled: " + options.isTouchMenuDisabled();
        final String userAgent = "userAgent: " + (options.userAgent().isPresent() ? options.userAgent().get() : "<unknown user agent value>");
        final String userDataDir = "userDataDir:" + options.userDataDir().toString();
        final String webSecurityDisabled = "webSecurityDisabled: " + options.isWebSecurityDisabled();
        final String diskCacheSize = "diskCacheSize: " + (options.diskCacheSize().isPresent() ? options.diskCacheSize().get().toString() : unk);
        final String passwordStore = "passwordStore: " + (options.passwordStore().isPresent() ? options.passwordStore().get().toString() : unk);

        final StringJoiner joiner = new StringJoiner("\n  ");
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
        // The output ends with a newline and every field after the header is indented by two
        // spaces.
        return header + joiner.toString() + "\n";
    }
}
