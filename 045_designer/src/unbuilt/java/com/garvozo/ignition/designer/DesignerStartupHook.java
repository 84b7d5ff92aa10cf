/*
 * Starts the designer, either through the launcher calling the LaunchHook methods or standalone
 * through main, which builds a launch spec and context from system properties and then calls
 * staticSetup, setup and startup in that order. setup stores the launch context and configures
 * logging, random numbers, caches, scripting, resource bundles, Swing defaults and error reporting
 * to the gateway; it throws if no gateway address was given. startup reads that stored context,
 * connects to the gateway, loads locales, checks the Java version and then waits for login on a
 * splash screen chosen from the gateway's authentication strategy. After login the
 * IgnitionDesigner is started on the event dispatch thread.
 */
package com.garvozo.ignition.designer;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchHook;
import com.garvozo.ignition.client.launch.LaunchSpec;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.Launcher;
import com.garvozo.ignition.client.util.ClientLoggingSystem;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gson.internal.JavaVersion;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.plaf.basic.BasicPainter;
import com.jidesoft.utils.Lm;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Logger;

public class DesignerStartupHook implements LaunchHook {

    static {
        // Runs when the class is loaded, so the application scope is set before main or any hook
        // method runs.
        ApplicationScope.init(ApplicationScope.DESIGNER);
    }

    static public void main(String[] args) {
        // This call comes before the try block, so a non-integer font size property throws
        // NumberFormatException out of main.
        initializeFontSize();
        PlatformEdition edition = initializeEdition();

        String pluginStr = System.getProperty("javaws.sr.platform.plugins");
        List<String> availablePlugins = new LinkedList<String>();
        // A comma-separated property such as "a,b" gives the list ["a", "b"]; when the property is
        // missing or empty the list stays empty.
        if(pluginStr != null && !pluginStr.isEmpty()) {
            String[] splt = pluginStr.split(",");
            availablePlugins = Arrays.asList(splt);
        }
        List<GatewayAddress> addresses = Arrays.asList(GatewayAddress.parse(System.getProperty("sr.gateway")));
        LaunchSpec spec = new LaunchSpec(DesignerStartupHook.class.getName(), System.currentTimeMillis(), addresses, edition.toString(), availablePlugins, null, "D", null);

        try {

            Launcher.updateDotIgnitionDir(ResourceBundle.getBundle("launch").getString("CacheDir"));

            String ideCacheDir = System.getProperty("designer.cache.dir", "ignition_designer_ide_cache");

            // The IDE cache lives under the system temp directory, named by designer.cache.dir or
            // by the default name when that property is unset.
            File cache = new File(System.getProperty("java.io.tmpdir")+"/"+ideCacheDir);
            if(!cache.exists()){
                cache.mkdir();
            }
            LaunchContextImpl launch = new LaunchContextImpl(null,spec,cache, null, new HashMap<>());
            launch.setGwCacheDir(new File(cache,"gwcache"));

            // Scripting starts here with the external library path; setup later calls asynchInit
            // again with the gateway cache's pylib folder.
            ScriptManager.asynchInit(getPathToExternalLibs());

            DesignerStartupHook hook = new DesignerStartupHook();
            hook.staticSetup();

            // No launch step exists in standalone mode, so null is passed.
            hook.setup(null, launch);
            hook.startup();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private static PlatformEdition initializeEdition() {
        // The javaws property is checked first, then sr.platform.edition; when neither is set, the
        // empty string is passed to PlatformEdition.from.
        String platformEdition = System.getProperty("javaws.sr.platform.edition", null);
        if (platformEdition == null) {
            platformEdition = System.getProperty("sr.platform.edition");
            if (platformEdition == null) {
                platformEdition = "";
            }
        }

        PlatformEdition edition = PlatformEdition.from(platformEdition);

        // The edition is set globally here, and setup sets it again so the launcher path gets it
        // too.
        PlatformEdition.init(edition);
        return edition;
    }

    private static String getPathToExternalLibs(){
        // A libPath property takes precedence; otherwise a fixed path under the working directory
        // is used.
        String scriptLibPath = System.getProperty("libPath");

        if (scriptLibPath != null){
            return scriptLibPath;
        }

        String path = "/IDE-Launchers/gateway-launcher/src/main/home/user-lib/pylib";

        try {
            String workingDir = new File( "." ).getCanonicalPath();
            String pathname = workingDir + path;
            path = new File(pathname).getCanonicalPath();
        } catch (IOException e) {
            // If canonicalising fails, the uncanonicalised relative path is returned unchanged.
            e.printStackTrace();
        }
        return path;
    }

    public static void initializeFontSize(){
        String fontSizeParam = System.getProperty("javaws.ignition.fontSize", null);
        if(fontSizeParam != null){
            // The property is a percentage, e.g. "125" gives a multiplier of 1.25, so a 12-point
            // font becomes Math.round(15.0) = 15 points.
            float multiplier = (float)Integer.parseInt(fontSizeParam) / 100;
            UIDefaults defaults = UIManager.getDefaults();
            java.util.Enumeration e = defaults.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = defaults.get(key);
                if (value instanceof Font) {
                    Font font = (Font) value;
                    int newSize = Math.round(font.getSize() * multiplier);
                    // Keeping FontUIResource values as UIResource means a later look-and-feel
                    // install may still replace them, while plain Font values are kept as they
                    // are.
                    if (value instanceof FontUIResource) {
                        defaults.put(key, new FontUIResource(font.getName(), font.getStyle(), newSize));
                    } else {
                        defaults.put(key, new Font(font.getName(), font.getStyle(), newSize));
                    }
                }
            }
        }
    }

    static void print(String s) {
        System.out.println(s + ": " + System.getProperty(s));
    }

    /**
     * Set by setup and read by startup, so setup must run first.
     */
    LaunchContext launch;

    public void staticSetup() throws Exception {
        IgnitionLookAndFeel.init();

        // regardless of LaF, change the border used on resizable components in designer
        UIManager.put("Resizable.resizeBorder",
                new CompoundBorder(
                        new LineBorder(new Color(98, 95, 89)),
                        new BevelBorder(BevelBorder.RAISED)
                )
        );

        // allow decorated auto-complete popup windows
        System.setProperty("org.fife.ui.autocomplete.allowDecoratedAutoCompleteWindows", String.valueOf(true));
    }

    public void setup(LaunchStep step, LaunchContext launch) throws Exception {
        this.launch = launch;
        // Repeats the edition setup, since the launcher calls setup without going through main.
        initializeEdition();

        ClientLoggingSystem.init();
        SecureRandomProvider.initialize();

        // Image cache and script libraries both use the gateway cache directory from the launch
        // context, so a context without one cannot reach this point safely.
        ImageLoader.setCacheDir(launch.getGwCacheDir());
        ScriptManager.asynchInit(launch.getGwCacheDir() + File.separator + "pylib");

        // enable HTTP keep-alive
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "12");

        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addCommonBundle("designer");

        System.setProperty("fpmi.client.version", BundleUtil.get().getPlatformVersionString());
        System.setProperty("fpmi.client.type", "Designer");

        Logger.getLogger(IgnitionDesigner.class).debug("Jide v." + Lm.getProductVersion());

        Font collapsiblePaneFont = UIManager.getFont("CollapsiblePane.titleFont");

        // The bold title font is applied only when the current look and feel defines a collapsible
        // pane font.
        if (collapsiblePaneFont != null)
            // bolden bar titles
            UIManager.put("CollapsiblePane.titleFont", collapsiblePaneFont.deriveFont(Font.BOLD));

        UIManager.put("CollapsiblePane.background", UIManager.getColor("DockableFrame.activeTitleBackground"));
        UIManager.put("CollapsiblePanes.gap", 10);
        UIManager.put("Contour.color", Color.GRAY);

        Icon collapsedIcon = IconUtil.getRootIcon("tree_plus.png");
        Icon expandedIcon = IconUtil.getRootIcon("tree_minus.png");

        UIManager.put("Tree.collapsedIcon", collapsedIcon);
        UIManager.put("Tree.expandedIcon", expandedIcon);

        // JFileChooser labels
        UIManager.put("FileChooser.viewMenuLabelText", "View");
        UIManager.put("FileChooser.refreshActionLabelText", "Refresh");
        UIManager.put("FileChooser.newFolderActionLabelText", "New Folder");
        UIManager.put("FileChooser.listViewActionLabelText", "List");
        UIManager.put("FileChooser.detailsViewActionLabelText", "Details");

        UIManager.put("Theme.painter", BasicPainter.getInstance());

        // Route error reports to the gateway.
        ErrorUtil.init(new ErrorUtil.ErrorReportingService() {
            // Each report looks up the connection manager's current gateway interface when it is
            // sent, so reporting works only after startup has set a connection.
            public void reportError(String msg, String details, String sysProps, String userDescription, String userName, String userContact) throws Exception {
                GatewayConnectionManager.getInstance().getGatewayInterface().reportError(msg, details, sysProps, userDescription, userName, userContact);
            }
        });

        // The address check comes after all defaults are set, and its message comes from the
        // designer bundle added above.
        if (launch.getGatewayAddresses().size() < 1) {
            throw new Exception(BundleUtil.get().getString("Designer.StartupError.NoGatewayURL"));
        }
    }

    public void startup() {
        // Each launch address is converted field by field into an HttpURL, keeping the same order.
        List<HttpURL> urlList = new ArrayList<HttpURL>(launch.getGatewayAddresses().size());
        for (GatewayAddress url : launch.getGatewayAddresses()) {
            urlList.add(new HttpURL(url.getProtocol(), url.getAddress(), url.getPort(), url.getPath()));
        }

        // The connection must be set before getInstance is used to connect, and the connection
        // must exist before initI18N invokes the gateway.
        GatewayConnectionManager.setConnection(new DesignerGatewayConnection(launch));
        GatewayConnectionManager.getInstance().connect(urlList);
        initI18N();

        ClientProgressManager.getInstance().startup();

        // Below Java 11 an error is shown and startup returns, so no splash, no designer and no
        // push listener are created.
        if (JavaVersion.getMajorJavaVersion() < 11){
            ErrorUtil.showError(BundleUtil.get().getString("Designer.StartupError.UnsupportedJavaVersion"),
                    BundleUtil.get().getString("Designer.StartupError.UnsupportedJavaVersion.Title"));
            return;
        } else {
            // openSplashScreen blocks until the splash exists or the process exits; the designer
            // is constructed only after waitForLogin returns.
            DesignerSplash splash = openSplashScreen();
            splash.waitForLogin();
            final IgnitionDesigner designer = new IgnitionDesigner(launch);
            // Hiding and disposing the splash and starting the designer run together on the event
            // dispatch thread.
            EventQueue.invokeLater(() -> {
                splash.setVisible(false);
                splash.dispose();
                designer.startup();
            });
        }


        // Set up the push notifications.
        GatewayConnectionManager.getInstance().addPushNotificationListener(new ErrorPushListener());
    }


    /**
     * Shows gateway pushes of type "error" or "warning" as error or warning dialogs.
     */
    private static class ErrorPushListener extends FilteredPushNotificationListener {
        public ErrorPushListener() {
            super("", new String[] {"error", "warning"});
        }

        protected void receive(PushNotification notification) {
            String type = notification.getMessageType();
            Object message = notification.getMessage();

            // Only String messages with a non-null type are shown; any other message is ignored.
            if (message.getClass().equals(String.class) && type != null) {
                if (type.equals("error"))
                    ErrorUtil.showError((String) message);
                else if (type.equals("warning"))
                    ErrorUtil.showWarning((String) message);
            }
        }
    }

    /**
     * Adds the locales reported by the gateway to the supported locales of the bundles.
     */
    protected void initI18N() {
        try {
            @SuppressWarnings("unchecked")
            List<Locale> locales = (List<Locale>)
                    GatewayConnectionManager.getInstance().getGatewayInterface().invoke("I18N.getAvailableLocales", 2);

            // A null reply adds nothing, and a GatewayException is printed while startup
            // continues.
            if(locales != null) {
                BundleUtil.get().addSupportedLocales(locales);
            }
        } catch (GatewayException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the authentication strategy off the event thread, then builds the matching splash in
     * done and completes the future with it. Every failure path completes the future
     * exceptionally, so openSplashScreen never waits forever on a failed lookup.
     */
    private static class AuthenticationStrategySwingWorker extends SwingWorker<AuthenticationStrategy,Object> {

        private final CompletableFuture<DesignerSplash> designerSplashFuture;

        private AuthenticationStrategySwingWorker(
                CompletableFuture<DesignerSplash> designerSplashFuture) {
            this.designerSplashFuture = designerSplashFuture;
        }

        @Override
        protected AuthenticationStrategy doInBackground() throws Exception {
            return DTGatewayInterface.getInstance().getAuthenticationStrategy();
        }

        private static DesignerSplash createDesignerSplash(AuthenticationStrategy authenticationStrategy) {
            // done runs on the event dispatch thread, as SwingWorker guarantees, which meets this
            // precondition.
            Preconditions.checkArgument(SwingUtilities.isEventDispatchThread(), "must be on event dispatch thread");
            final DesignerSplash splash;

            // CLASSIC and IDENTITY_PROVIDER each pick a splash type; any other value throws, and
            // done turns that into an exceptional completion.
            switch (authenticationStrategy) {
                case CLASSIC:
                    splash = new ClassicDesignerSplash();
                    break;
                case IDENTITY_PROVIDER:
                    splash = new IdpDesignerSplash();
                    break;
                default:
                    throw new IllegalStateException(String.format("Unknown AuthenticationStrategy '%s'", authenticationStrategy));
            }

            splash.setVisible(true);
            return splash;
        }

        @Override
        protected void done() {
            final AuthenticationStrategy authenticationStrategy;

            try {
                // get rethrows a failure from doInBackground, wrapped in an ExecutionException,
                // and it is passed on to the future.
                authenticationStrategy = get();
            } catch (final Throwable t) {
                designerSplashFuture.completeExceptionally(t);
                return;
            }


            final DesignerSplash splash;
            try {
                splash = createDesignerSplash(authenticationStrategy);
            } catch (Throwable t) {
                designerSplashFuture.completeExceptionally(t);
                return;
            }

            // The splash is already visible when the waiting caller receives it.
            designerSplashFuture.complete(splash);
        }

    }

    private static DesignerSplash openSplashScreen() {
        // The caller blocks on the future until the worker's done method has completed it on the
        // event thread.
        final CompletableFuture<DesignerSplash> designerSplashFuture = new CompletableFuture<>();
        final AuthenticationStrategySwingWorker authenticationStrategySwingWorker = new AuthenticationStrategySwingWorker(designerSplashFuture);

        authenticationStrategySwingWorker.execute();

        try {
            return designerSplashFuture.get();
        } catch(final Throwable t) {
            // Any failure to get a splash prints the error and exits with status 1; the null
            // return is never reached.
            t.printStackTrace();
            System.exit(1);
            return null;
        }
    }


}
