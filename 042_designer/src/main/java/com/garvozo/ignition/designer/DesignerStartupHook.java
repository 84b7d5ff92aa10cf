/*
 * Starts the Ignition designer from system properties. main builds a LaunchSpec and a temp-dir
 * cache, sets up the class reject list filter, then drives the LaunchHook lifecycle in order:
 * staticSetup, setup, startup. setup stores the LaunchContext in the launch field and configures
 * logging, SSL, bundles and Swing defaults; startup reads that field, so it must run after setup.
 * startup registers the gateway connection globally, loads supported locales, shows a splash
 * chosen by the gateway's authentication strategy and, once a session is valid, opens
 * IgnitionDesigner on the event dispatch thread.
 */
package com.garvozo.ignition.designer;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchHook;
import com.garvozo.ignition.client.launch.LaunchSpec;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.Launcher;
import com.garvozo.ignition.client.launch.d13n.BootstrapCompositeClassRejectListFilterContext;
import com.garvozo.ignition.client.launch.util.CertificateUtilities;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;
import com.garvozo.ignition.client.util.ClientLoggingSystem;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.internal.JavaVersion;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.plaf.basic.BasicPainter;
import com.jidesoft.utils.Lm;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LaunchHook implementation whose three lifecycle methods are called in sequence by main, with a
 * null LaunchStep.
 */
public class DesignerStartupHook implements LaunchHook {

    // Designer application scope
    static {
        ApplicationScope.init(2);
    }

    /**
     * Assigned in setup and read throughout startup; it stays null until setup runs, so calling
     * startup first would fail on the first gateway address lookup.
     */
    LaunchContext launch;

    public static void main(String[] args) {
        // Fonts are scaled before any look-and-feel or component code reads the UI defaults.
        initializeFontSize();
        PlatformEdition edition = initializeEdition();

        // Read from the PLUGINS launch property with a comma as the separator.
        List<String> availablePlugins = LaunchSysProps.PLUGINS.getValue(",");

        // A missing GATEWAY_ADDRESSES value becomes an empty list rather than null, so an empty
        // address list reaches setup, which then throws the NoGatewayURL startup error.
        List<GatewayAddress> addresses =
            Objects.requireNonNullElse(LaunchSysProps.GATEWAY_ADDRESSES.value(), Collections.<String> emptyList())
                .stream().map(GatewayAddress::parse).toList();

        LaunchSpec spec =
            new LaunchSpec(DesignerStartupHook.class.getName(),
                System.currentTimeMillis(), addresses,
                edition.toString(), availablePlugins, null, "D",
                null
            );

        try {
            // The directory name comes from the CacheDir key of the "launch" resource bundle; a
            // missing bundle or key throws and is caught by the handler below.
            File ignitionDir =
                Launcher.updateDotIgnitionDir(ResourceBundle.getBundle("launch").getString("CacheDir"));

            // Resolves clientlauncher-data/d13n/class-reject-list under the ignition directory;
            // the filter context is initialized before any launch context or hook is created.
            Path pathToLauncherUserClassRejectListFile =
                ignitionDir.toPath().resolve("clientlauncher-data").resolve("d13n").resolve("class-reject-list");

            BootstrapCompositeClassRejectListFilterContext.initialize(pathToLauncherUserClassRejectListFile);

            String ideCacheDir = SystemProps.DESIGNER_CACHE_DIR.getValue();
            // The designer cache lives under java.io.tmpdir, named by the DESIGNER_CACHE_DIR
            // property.
            File cache = new File(System.getProperty("java.io.tmpdir") + "/" + ideCacheDir);

            if (!cache.exists()) {
                // mkdir creates only the last path segment and its boolean result is not checked.
                cache.mkdir();
            }

            LaunchContextImpl launch = new LaunchContextImpl(null, spec, cache, null, new HashMap<>());
            // setup later uses this gwcache subdirectory for the image cache and the pylib script
            // path.
            launch.setGwCacheDir(new File(cache, "gwcache"));

            // Starts script initialization with the external library path; setup calls asynchInit
            // again with gwcache/pylib.
            ScriptManager.asynchInit(getPathToExternalLibs());

            DesignerStartupHook hook = new DesignerStartupHook();
            hook.staticSetup();
            hook.setup(null, launch);
            hook.startup();
        }
        catch (Exception ex) {
            // Any failure during launch is only printed, and main returns without a designer
            // window.
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Prefers the client platform edition property and falls back to the legacy one only when the
     * client value is null. Both main and setup call this, so a launch through main initializes
     * the edition twice.
     */
    private static PlatformEdition initializeEdition() {
        String platformEdition = SystemProps.CLIENT_PLATFORM_EDITION.getValueOrNull();
        if (platformEdition == null) {
            platformEdition = SystemProps.LEGACY_PLATFORM_EDITION.getValue();
        }
        PlatformEdition edition = PlatformEdition.from(platformEdition);
        PlatformEdition.init(edition);
        return edition;
    }

    /**
     * A libPath system property wins outright. Otherwise the fixed relative path is appended to
     * the canonical working directory: for a working dir of /home/u/repo the result is
     * /home/u/repo/IDE-Launchers/gateway-launcher/src/main/home/user-lib/pylib. If
     * canonicalization throws, the unresolved relative string is returned.
     */
    private static String getPathToExternalLibs() {
        String scriptLibPath = System.getProperty("libPath");
        if (scriptLibPath != null) {
            return scriptLibPath;
        }

        String path = "/IDE-Launchers/gateway-launcher/src/main/home/user-lib/pylib";
        try {
            String workingDir = new File(".").getCanonicalPath();
            String pathname = workingDir + path;
            path = new File(pathname).getCanonicalPath();
        }
        catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return path;
    }

    //This method handles dynamic font scaling for Swing components.
    // It scales the size of all Font objects in the UIDefaults table by the given percentage.
    public static void initializeFontSize() {
        Integer fontSizeParam = SystemProps.CLIENT_FONT_SIZE.getValueOrNull();

        // A null CLIENT_FONT_SIZE leaves every default untouched.
        if (fontSizeParam != null) {
            // Scale the desired % difference as a float.
            float multiplier = fontSizeParam / 100F;

            // Get all the UI elements from the defaults table and scale the font if there is one.
            UIDefaults defaults = UIManager.getDefaults();
            Enumeration<Object> e = defaults.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = defaults.get(key);

                if (value instanceof Font font) {
                    // The size is a percentage: a value of 125 gives 1.25, so a 12 pt font becomes
                    // round(15.0) = 15; a value of 110 turns 12 pt into round(13.2) = 13.
                    int newSize = Math.round(font.getSize() * multiplier);
                    // Entries that were FontUIResource stay FontUIResource, so Swing keeps
                    // treating them as look-and-feel supplied values rather than application
                    // overrides.
                    if (value instanceof FontUIResource) {
                        defaults.put(key, new FontUIResource(font.getName(), font.getStyle(), newSize));
                    } else {
                        defaults.put(key, new Font(font.getName(), font.getStyle(), newSize));
                    }
                }
            }
        }
    }

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void staticSetup() {

        // The look and feel is initialized before the resize border override below is added to
        // UIManager.
        IgnitionLookAndFeel.init();

        var lineBorder = new LineBorder(new Color(0x625f59));
        var bevelBorder = new BevelBorder(0);
        // Resizable borders get a plain line outside a raised bevel.
        UIManager.put("Resizable.resizeBorder", new CompoundBorder(lineBorder, bevelBorder));

        System.setProperty("org.fife.ui.autocomplete.allowDecoratedAutoCompleteWindows", String.valueOf(true));
    }

    @Override
    public void setup(LaunchStep step, LaunchContext launch) throws Exception{

        // Kept for startup, which reads gateway addresses and builds connections from it.
        this.launch = launch;
        // Repeated here so setup also initializes the edition when a launcher other than main
        // calls it.
        initializeEdition();

        // Initialize logging
        ClientLoggingSystem.init();

        // Now that logging is ready, prime our cached Secure Random.
        SecureRandomProvider.initialize();

        try {
            CertificateUtilities.injectDefaultSslContext();
        }
        catch (Exception e) {
            // A failure to install the default SSL context is only logged; setup continues.
            log.error("Error setting up default SSL Context", e);
        }

        // Images and the pylib script path both live under the gwcache directory set on the launch
        // context.
        ImageLoader.setCacheDir(launch.getGwCacheDir());
        ScriptManager.asynchInit(String.valueOf(launch.getGwCacheDir()) + File.separator + "pylib");

        // Enable connection pool
        System.setProperty("http.keepAlive", "true");
        // Enables keep-alive for java.net HTTP connections and caps idle kept-alive connections
        // per destination at 12.
        System.setProperty("http.maxConnections", "12");

        // Both bundles are registered before the platform version string and the startup error
        // message below are looked up.
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addCommonBundle("designer");

        System.setProperty("fpmi.client.version", BundleUtil.get().getPlatformVersionString());
        System.setProperty("fpmi.client.type", "Designer");
        // the designer runs at design time: a gateway tag write in read-only mode asks to switch
        Beans.setDesignTime(true);

        org.slf4j.Logger jideLog = LoggerFactory.getLogger(IgnitionDesigner.class);
        // Logs the JIDE version at debug level under the IgnitionDesigner logger.
        jideLog.debug("Jide v.{}", Lm.getProductVersion());

        // collapsable pane layout
        Font collapsiblePaneFont = UIManager.getFont("CollapsiblePane.titleFont");
        // Bold is derived only when the look and feel defines a collapsible pane title font.
        if (collapsiblePaneFont != null) {
            UIManager.put("CollapsiblePane.titleFont", collapsiblePaneFont.deriveFont(Font.BOLD));
        }
        // The collapsible pane background copies the dockable frame's active title background.
        UIManager.put("CollapsiblePane.background", UIManager.getColor("DockableFrame.activeTitleBackground"));
        UIManager.put("CollapsiblePanes.gap", 10);

        // Jide Contour accent color
        UIManager.put("Contour.color", Color.GRAY);

        UIManager.put("Tree.collapsedIcon", IconUtil.getRootIcon("tree_plus.png"));
        UIManager.put("Tree.expandedIcon", IconUtil.getRootIcon("tree_minus.png"));

        // localize the file chooser
        UIManager.put("FileChooser.viewMenuLabelText", "View");
        UIManager.put("FileChooser.refreshActionLabelText", "Refresh");
        UIManager.put("FileChooser.newFolderActionLabelText", "New Folder");
        UIManager.put("FileChooser.listViewActionLabelText", "List");
        UIManager.put("FileChooser.detailsViewActionLabelText", "Details");

        UIManager.put("Theme.painter", BasicPainter.getInstance());

        // The reporter looks up the connection manager on every report, so error reports go to
        // whatever connection startup has registered by then, not one fixed during setup.
        ErrorUtil.init(
            (msg, details, sysProps, userDescription, userName, userContact) -> GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .reportError(msg, details, sysProps, userDescription, userName, userContact)
        );

        // A gateway address is required to continue
        if (launch.getGatewayAddresses().isEmpty()) {
            // This check runs last, after the UI defaults are set; the exception reaches main's
            // catch, which prints it.
            throw new Exception(BundleUtil.get().getString("Designer.StartupError.NoGatewayURL"));
        }
    }

    @Override
    public void startup() {
        // Stops before any gateway connection is made; the user only sees the error dialog.
        if (JavaVersion.getMajorJavaVersion() < 17) {
            // Java versions older than 17 are not supported.
            ErrorUtil.showError(BundleUtil.get().getString("Designer.StartupError.UnsupportedJavaVersion"),
                BundleUtil.get().getString("Designer.StartupError.UnsupportedJavaVersion.Title")
            );
            return;
        }

        // Convert to the older url type for compatibility with lower level classes
        List<HttpURL> urlList = new ArrayList<>(launch.getGatewayAddresses().size());
        for (GatewayAddress url : launch.getGatewayAddresses()) {
            urlList.add(new HttpURL(url.getProtocol(), url.getAddress(), url.getPort(), url.getPath()));
        }

        // WebSocket message size limits and idle timeout come from system properties.
        GatewayConnectionContext connectionContext = GatewayConnectionContext.builder(launch)
            .setMaxBinaryMessageSizeKb(SystemProps.WEBSOCKET_MAX_BINARY_MESSAGE_SIZE)
            .setMaxTextMessageSizeKb(SystemProps.WEBSOCKET_MAX_TEXT_MESSAGE_SIZE)
            .setIdleTimeoutMs(SystemProps.WEBSOCKET_IDLE_TIMEOUT)
            .build();

        DesignerGatewayConnection connection = new DesignerGatewayConnection(connectionContext);
        // Registered globally before connecting, because initI18N, the ErrorUtil reporter and the
        // authentication SwingWorker all reach the connection through GatewayConnectionManager.
        GatewayConnectionManager.setConnection(connection);

        connection.connect(urlList);

        // Must follow connect, since it sends an HTTP request through the registered gateway
        // interface.
        initI18N();

        ClientProgressManager.getInstance().startup();

        // Blocks until the splash exists. The splash is built in the SwingWorker's done method on
        // the event dispatch thread, so startup must not run on that thread or the wait would
        // never end.
        DesignerSplash splash = openSplashScreen();

        // Login --------------------------------------------------------------------------------------------------

        splash.waitForLogin();

        if (connection.isSessionValid()) {
            // The designer is constructed on the calling thread; hiding the splash and starting
            // the designer are queued to the event dispatch thread.
            IgnitionDesigner designer = new IgnitionDesigner(launch);

            EventQueue.invokeLater(() -> {
                splash.setVisible(false);
                splash.dispose();
                designer.startup();

                designer.getLocalizationManager().addLocaleListener(connection::updateLocale);
            });

            addErrorListeners(connection);
        }
        else {
            // Without a valid session yet, waits for a sessionValid change to TRUE; changes to
            // false are ignored.
            CompletableFuture<Void> completableFuture = new CompletableFuture<>();

            PropertyChangeListener propertyChangeListener = propertyChangeEvent -> {
                if ("sessionValid".equals(propertyChangeEvent.getPropertyName())
                        && Boolean.TRUE.equals(propertyChangeEvent.getNewValue())) {
                    completableFuture.complete(null);
                }
            };
            connection.addPropertyChangeListener("sessionValid", propertyChangeListener);

            long timeoutMillis = SystemProps.INITIAL_CONNECTION_TIMEOUT.getValue();
            // The timeout is in milliseconds; orTimeout completes the future with a
            // TimeoutException if no valid session arrives in time.
            completableFuture.orTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .whenCompleteAsync((v, t) -> {
                        connection.removePropertyChangeListener("sessionValid", propertyChangeListener);
                        splash.setVisible(false);
                        splash.dispose();

                        if (t == null) {
                            IgnitionDesigner designer = new IgnitionDesigner(launch);

                            addErrorListeners(connection);

                            designer.startup();

                            designer.getLocalizationManager().addLocaleListener(connection::updateLocale);
                        }
                        else {
                            // Reached on timeout, with t holding the TimeoutException.
                            ErrorUtil.showError("Unable to connect to the Gateway", t);
                        }
                    }, SwingUtilities::invokeLater);
        }
    }

    /**
     * Adds listeners that show dialogs when an "error" or "warning" push notification arrives.
     */
    private static void addErrorListeners(DesignerGatewayConnection connection) {
        PushNotificationListener<String> errorListener = PushNotificationListener.of("",
            "error",
            ErrorUtil::showError);
        PushNotificationListener<String> warningListener = PushNotificationListener.of("",
            "warning",
            ErrorUtil::showWarning);

        connection.addPushNotificationListener(errorListener, PushNotificationDeserializer.intoString());
        connection.addPushNotificationListener(warningListener, PushNotificationDeserializer.intoString());
    }

    /**
     * Asks the gateway for data/designer/locales, parses the JSON reply into a Locale list and
     * adds those locales to BundleUtil. Any failure is printed and the supported locales stay as
     * they were.
     */
    protected void initI18N() {
        try {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

            Request request = gi.newHttpRequest(HttpMethod.GET, "data", "designer", "locales");

            String response = request.send().getContentAsString();

            List<Locale> locales = GatewayConstants.GSON.fromJson(response, GatewayConstants.LOCALE_LIST.getType());

            BundleUtil.get().addSupportedLocales(locales);
        }
        catch (InterruptedException ie) {
            // Restores the interrupt flag before printing, so code higher on this thread can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            ie.printStackTrace(System.err);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Bridges threads: doInBackground fetches the authentication strategy off the event dispatch
     * thread, and done builds the matching splash on it. The future passed in is always completed,
     * with the splash or with the failure.
     */
    private static class AuthenticationStrategySwingWorker extends SwingWorker<AuthenticationStrategy, Object> {
        private final CompletableFuture<DesignerSplash> designerSplashFuture;

        private AuthenticationStrategySwingWorker(CompletableFuture<DesignerSplash> designerSplashFuture) {
            this.designerSplashFuture = designerSplashFuture;
        }

        @Override
        protected AuthenticationStrategy doInBackground() throws Exception {
            // Casts the manager's instance to DesignerGatewayConnection, relying on startup having
            // registered one before openSplashScreen runs.
            return ((DesignerGatewayConnection) GatewayConnectionManager.getInstance()).getAuthenticationStrategy();
        }

        private static DesignerSplash createDesignerSplash(AuthenticationStrategy authenticationStrategy) {
            // Splash windows are Swing components, so creating one off the event dispatch thread
            // fails fast here.
            Preconditions.checkArgument(SwingUtilities.isEventDispatchThread(),
                "must be on event dispatch thread");
            // CLASSIC gives the classic login splash and IDENTITY_PROVIDER the identity provider
            // splash; a null strategy throws in the switch and is caught in done.
            DesignerSplash designerSplash = switch (authenticationStrategy) {
                case CLASSIC -> new ClassicDesignerSplash();
                case IDENTITY_PROVIDER -> new IdpDesignerSplash();
            } ;

            designerSplash.setVisible(true);

            return designerSplash;
        }

        @Override
        protected void done() {
            AuthenticationStrategy authenticationStrategy;
            try {
                // get rethrows a doInBackground failure as an ExecutionException, which is handed
                // to the waiting thread.
                authenticationStrategy = get();
            } catch (Throwable t) {
                designerSplashFuture.completeExceptionally(t);
                return;
            }

            DesignerSplash splash;
            try {
                splash = createDesignerSplash(authenticationStrategy);
            } catch(Throwable t) {
                designerSplashFuture.completeExceptionally(t);
                return;
            }

            designerSplashFuture.complete(splash);
        }
    }

    /**
     * Starts the worker and blocks the caller until the splash is shown. Any failure, including
     * interruption, prints the error and exits the JVM with status 1, so the trailing null return
     * is reached only if exit returns.
     */
    private static DesignerSplash openSplashScreen() {
        var designerSplashFuture = new CompletableFuture<DesignerSplash>();
        var authenticationStrategySwingWorker = new AuthenticationStrategySwingWorker(designerSplashFuture);
        authenticationStrategySwingWorker.execute();

        try {
            return designerSplashFuture.get();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            System.exit(1);
        }

        return null;
    }

}
