/*
 * Builds the gateway's embedded web server and sets up its Wicket application. The constructor
 * loads gateway.xml from the data directory, warns on an old Java version, picks the metro
 * keystore alias and creates an IgnitionServer; start, stop, ports and SSL calls then delegate to
 * that server. initWebApplication stores the web app in a static field shared by every instance,
 * and on a commissioned gateway it also pushes paths to the system manager, initialises the
 * gateway, mounts resources and pages, and wraps the root mapper for HTTPS redirects. Servlets are
 * registered by name through a MapServlet kept in the servlet context, so addServlet needs the web
 * app and that attribute to be in place first.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.catapult.util.PersistentProperties;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.bootstrap.MapServlet;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.modules.ResourceServlet;
import com.garvozo.ignition.gateway.modules.dev.DeveloperModuleLoadingServlet;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.GatewayInfoServlet;
import com.garvozo.ignition.gateway.servlets.ImageServlet;
import com.garvozo.ignition.gateway.servlets.JarDownloadServlet;
import com.garvozo.ignition.gateway.servlets.LaunchJarInfoServlet;
import com.garvozo.ignition.gateway.servlets.LaunchJarServlet;
import com.garvozo.ignition.gateway.servlets.LaunchManifestServlet;
import com.garvozo.ignition.gateway.servlets.NativeLauncherServlet;
import com.garvozo.ignition.gateway.servlets.ProjectListServlet;
import com.garvozo.ignition.gateway.servlets.RuntimeServlet;
import com.garvozo.ignition.gateway.servlets.ScriptModuleDownloadServlet;
import com.garvozo.ignition.gateway.servlets.TranslationsDownloadServlet;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.AccessDeniedPage;
import com.garvozo.ignition.gateway.web.pages.BasePage;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.pages.ContextNotRunningPage;
import com.garvozo.ignition.gateway.web.pages.DesignerLauncherDownloadPage;
import com.garvozo.ignition.gateway.web.pages.FlowstyleMain;
import com.garvozo.ignition.gateway.web.pages.IdpLogInPage;
import com.garvozo.ignition.gateway.web.pages.Status;
import com.garvozo.ignition.gateway.web.pages.UpdatePasswordPage;
import com.garvozo.ignition.gateway.web.pages.UserActivity;
import com.garvozo.ignition.gateway.web.pages.license.LicensePage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.wicket.markup.html.SecurePackageResourceGuard;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.https.HttpsConfig;
import org.apache.wicket.protocol.https.HttpsMapper;
import org.apache.wicket.protocol.https.Scheme;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.IRequestMapper;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

public class WebResourceManagerImpl implements WebResourceManager {

    public static final String WEBSERVER_DIR = "webserver";
    public static final String GATEWAY_PROPS_FILENAME = "gateway.xml";
    public static final String INIT_PROPS_FILENAME = "init.properties";

    /**
     * Log events are also routed to the "GatewayContextImpl.systemEvent" event system.
     */
    private final LoggerEx log = LoggerEx.newBuilder().eventSystem("GatewayContextImpl.systemEvent").build(WebResourceManagerImpl.class.getSimpleName());

    /**
     * Static, so every instance shares it. It stays null until initWebApplication runs, and
     * getServletContext, the mount methods and the servlet registration all depend on it.
     */
    private static IgnitionWebAppImpl webApplication;

    /**
     * Used as is when gateway.xml has no gateway.metroKeystoreAlias entry; in that case a warning
     * is logged.
     */
    private String metroKeystoreAlias = "metro-key";

    public static final int DEFAULT_MAX_THREADS = 300;
    public static final int DEFAULT_ACCEPT_QUEUE_SIZE = 100;

    /**
     * Only versions whose first number is below 9 are compared. For example, "1.7.0_80" gives
     * major 1 and minor 7, so it fails the 1.8 minimum.
     */
    public static final int JAVA_REQUIRED_MAJOR = 1;
    public static final int JAVA_REQUIRED_MINOR = 8;

    private final IgnitionServer server;
    /**
     * Field initializers run before the constructor body, so install-info.txt is read before
     * gateway.xml.
     */
    private final Properties installProperties = readInstallProperties();
    private DataServlet dataServlet;
    private ResourceServlet resourceServlet;

    public WebResourceManagerImpl(ExecutorService executorService, ScheduledExecutorService scheduledExecutorService) {
        final PersistentProperties gatewayProperties = readGatewayProperties();
        // The resolved data directory, which always ends with a separator, is put into the
        // properties before they are handed to the server.
        gatewayProperties.setPropertyIntermediate("data.dir", getDataDir());

        // Check java version. From 9 on the version string format changes, so only older versions are checked.
        final String versionStr = System.getProperty("java.version");

        if(versionStr != null) {
            try {
                // For example, "1.8.0_201" splits into "1", "8" and "0_201", while "17.0.2" yields
                // major 17 and skips the check.
                final String[] versionParts = versionStr.split("\\.");

                final int major = Integer.parseInt(versionParts[0]);
                if(major < 9) {
                    // A string with no dot, such as "1", has no second part, so this line throws;
                    // the catch below handles it.
                    final int minor = Integer.parseInt(versionParts[1]);

                    boolean meetsMinVersion = true;
                    // A major of 1 or more falls through to the minor test, so "1.7" fails and
                    // "1.8" passes.
                    if(major < JAVA_REQUIRED_MAJOR) {
                        meetsMinVersion = false;
                    } else {
                        if(minor < JAVA_REQUIRED_MINOR) {
                            meetsMinVersion = false;
                        }
                    }

                    if(!meetsMinVersion) {
                        // Only a message is printed; construction continues even when the version
                        // is too old.
                        System.err.printf(
                            "Error! Your installed java version '%s' is below the minimum required version %d.%d. " +
                            "You must install the required Java version to run this Gateway.%n", versionStr, JAVA_REQUIRED_MAJOR, JAVA_REQUIRED_MINOR);
                    }
                }

            } catch(Exception e) {
                // Any parse failure, whether a non-numeric part or a missing index, is only
                // reported, and startup goes on.
                System.err.printf("Unable to parse Java version '%s':%s%n", versionStr, e.getMessage());
            }
        }

        if(gatewayProperties.containsKey("gateway.metroKeystoreAlias")) {
            metroKeystoreAlias = gatewayProperties.getProperty("gateway.metroKeystoreAlias");
        }
        else {
            log.warn("Unable to read \"gateway.metroKeystoreAlias\" gateway.xml property." +
                    " Assuming metro keystore alias is: " + metroKeystoreAlias);
        }

        // The server root is gateway.base plus the "webserver" directory. The same gateway
        // properties and executors are passed through unchanged.
        server = new IgnitionServer(
                System.getProperty("gateway.base") + File.separator + "webserver",
                gatewayProperties,
                executorService, scheduledExecutorService);
    }

    public void restartMetroConnector() {
        server.restartMetroConnector();
    }

    public Properties getInstallProperties() {
        return installProperties;
    }

    @Override
    public int getHttpPort() {
        // The ports come from the live web server configuration, not from the gateway properties
        // read at construction.
        return getWebServerManager().getConfig().getHttpPort();
    }

    @Override
    public int getHttpsPort() {
        return getWebServerManager().getConfig().getHttpsPort();
    }

    public boolean isForceSecureRedirect() {
        return server.isForceSecureRedirect();
    }

    public int getMetroSslPort() {
        // Returns the gateway network port from the server config. The static overload below
        // instead reads gateway.metroSSLPort from a given Properties object.
        return getWebServerManager().getConfig().getGatewayNetworkPort();
    }

    public String getMetroKeystoreAlias() {
        return metroKeystoreAlias;
    }

    @Override
    public ServletContext getServletContext(){
        // Only valid after initWebApplication has set the static web application.
        return webApplication.getServletContext();
    }

    public Class<? extends WebPage> getHomePage() {
        return FlowstyleMain.class;
    }
    public Class<? extends WebPage> getStatusPage() {
        return Status.class;
    }

    public Class<? extends WebPage> getConfigurePage() {
        return Config.class;
    }

    @Override
    public WebApplication getWebApplication() {
        return webApplication;
    }

    public void addServlet(String name, Class<? extends HttpServlet> servletClass) {
        // addServlet throws when the MapServlet attribute is missing, while removeServlet only
        // logs a warning.
        MapServlet mapServlet = (MapServlet) getServletContext().getAttribute(MapServlet.CONTEXT_KEY);
        if (mapServlet == null) {
            throw new NullPointerException("Map servlet not available.");
        }

        mapServlet.addServlet(name, servletClass);
    }

    public void removeServlet(String name) {
        MapServlet mapServlet = (MapServlet) getServletContext().getAttribute(MapServlet.CONTEXT_KEY);
        if (mapServlet != null) {
            mapServlet.removeServlet(name);
        }
        else {
            log.warn("Trying to remove servlet \"" + name + "\", but map servlet is gone.");
        }
    }

    public void setResponseConfigPanel(ConfigPanel responsePanel) {
        // Only usable during a Wicket request, because it sets the response page on the current
        // request cycle.
        RequestCycle.get().setResponsePage(new Config(responsePanel));
    }

    public PackageResourceReference getJQueryUiCssReference(){
        return new PackageResourceReference(Config.class, "jquery_ui_css/smoothness.css");
    }


    /**
     * Each name becomes the key under which the MapServlet serves that servlet class, so this
     * needs the MapServlet to be registered in the servlet context.
     */
    public void setupGatewayServlets() {
        addServlet("gateway", Gateway.class);
        addServlet("backup", BackupServlet.class);
        addServlet("images", ImageServlet.class);

        addServlet("launchmf", LaunchManifestServlet.class);
        addServlet("jar", JarDownloadServlet.class);
        addServlet("scriptModules", ScriptModuleDownloadServlet.class);
        addServlet("translations", TranslationsDownloadServlet.class);
        addServlet("launchbin", LaunchJarServlet.class);
        addServlet("gwinfo", GatewayInfoServlet.class);
        addServlet("projectlist", ProjectListServlet.class);
        addServlet("launchclient-info", LaunchJarInfoServlet.class);
        addServlet("nativelaunch", NativeLauncherServlet.class);
        addServlet("runtime", RuntimeServlet.class);

        // Developer module upload servlet: not on Edge, and only when enabled via system property.
        if(!PlatformEdition.isEdge() && Boolean.getBoolean("ia.developer.moduleupload")) {
            // Registered under the class's simple name; Boolean.getBoolean is true only when the
            // system property is set to "true".
            addServlet(DeveloperModuleLoadingServlet.class.getSimpleName(), DeveloperModuleLoadingServlet.class);
        }
    }

    /**
     * Called from initWebApplication after the gateway has been initialised. It needs the static
     * web application to be set.
     */
    void mountResources() {
        ResourceReference jquery = new PackageResourceReference(BasePage.class, "js/jquery.js");
        webApplication.getJavaScriptLibrarySettings().setJQueryReference(jquery);
        webApplication.mountResource("platform_logo.png", new PackageResourceReference(FlowstyleMain.class, "res/logo_platform_32x32.png"));

        // Allow these file types to be served as package resources
        SecurePackageResourceGuard guard = (SecurePackageResourceGuard)webApplication.getResourceSettings().getPackageResourceGuard();
        // In SecurePackageResourceGuard a leading "+" allows matching files. Font, source map,
        // JSON and SVG files are added to the default accepted types.
        guard.addPattern("+*.eot");
        guard.addPattern("+*.ttf");
        guard.addPattern("+*.woff");
        guard.addPattern("+*.woff2");
        guard.addPattern("+*.map");
        guard.addPattern("+*.json");
        guard.addPattern("+*.svg");
    }

    void mountPages() {
        webApplication.mountPage("idp-log-in", IdpLogInPage.class);
        webApplication.mountPage("access-denied", AccessDeniedPage.class);
        webApplication.mountPage("waiting", ContextNotRunningPage.class);
        webApplication.mountPage("home", FlowstyleMain.class);

        // Custom Page Registrations
        webApplication.mountPage("designer-launchers", DesignerLauncherDownloadPage.class);
        // In Wicket mount paths, ${user} is a required segment and #{scope} and #{project} are
        // optional.
        webApplication.mountPage("update-password/${user}/#{scope}/#{project}", UpdatePasswordPage.class);
        webApplication.mountPage("license.html", LicensePage.class);
        // config and status take one named path segment, which the page reads as "path" or "tab".
        webApplication.mountPage("config/${path}", Config.class);
        webApplication.mountPage("status/${tab}", Status.class);
        webApplication.mountPage("touch", UserActivity.class);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * On a gateway that is not commissioned, only the web app and its UTF-8 encoding are set.
     * Otherwise, the paths and install properties are pushed and the gateway is stored in the
     * servlet context before init runs. Pages are mounted after that, and the HTTPS mapper is
     * wrapped last, so it wraps the root mapper that already holds those mounts.
     */
    public void initWebApplication(IgnitionWebAppImpl webApp) {
        webApplication = webApp;
        webApplication.getMarkupSettings().setDefaultMarkupEncoding("UTF-8");

        if (CommissioningContext.get().isCommissioned()) {
            updateWebConfigPaths();
            IgnitionGateway.get().updateInstallProperties(getArch(), installProperties.getProperty("conf.file"));
            getServletContext().setAttribute(IgnitionGateway.SERVLET_CONTEXT_KEY, IgnitionGateway.get());
            IgnitionGateway.get().init();
            mountResources();
            mountPages();
            // Built from the current http and https ports, which HttpsMapper uses when it switches
            // schemes.
            HttpsConfig sslConfig = new HttpsConfig(getHttpPort(), getHttpsPort());
            webApplication.setRootRequestMapper(
                new SslRequestMapper(webApplication.getRootRequestMapper(), sslConfig));
        }
    }

    private void updateWebConfigPaths() {
        // The directories come from servlet context init parameters. Only data.dir gets a trailing
        // separator added.
        String homePath = getServletContext().getInitParameter("data.dir");
        if (!homePath.endsWith(File.separator)) {
            homePath += File.separator;
        }

        String userlibDirPath = getServletContext().getInitParameter("userlib.dir");
        String libDirPath = getServletContext().getInitParameter("lib.dir");
        String logsDirPath = getServletContext().getInitParameter("logs.dir");
        String etcDirPath = getServletContext().getInitParameter("etc.dir");
        String tmpDirPath = getServletContext().getInitParameter("temp.dir");

        SystemManagerImpl systemManager = (SystemManagerImpl) IgnitionGateway.get().getSystemManager();

        File home = new File(homePath);
        // These checks run only when assertions are enabled; otherwise the File is passed on
        // without checking.
        assert home.exists() && home.isDirectory();
        systemManager.setHome(home);

        File libDir = new File(libDirPath);
        assert libDir.exists() && libDir.isDirectory();
        systemManager.setLib(libDir);

        File userlibDir = new File(userlibDirPath);
        assert userlibDir.exists() && userlibDir.isDirectory();
        systemManager.setUserLib(userlibDir);

        File etcDir = new File(etcDirPath);
        if (!etcDir.exists()) {
            // A missing etc directory is passed to the system manager as null.
            etcDir = null;
        }
        systemManager.setEtcDir(etcDir);

        File logsDir = new File(logsDirPath);
        if (!logsDir.exists()) {
            // A missing logs directory is created; the result of mkdirs is checked only under
            // assertions.
            boolean success = logsDir.mkdirs();
            assert success;
        }
        systemManager.setLogs(logsDir);

        // The temp directory is set without checking that it exists.
        systemManager.setTemp(new File(tmpDirPath));
    }

    private Properties readInstallProperties() {
        final String gatewayProperties = System.getProperty("gateway.base");
        // Reads gateway.base/lib/install-info.txt. If the file is absent or fails to load, the
        // Properties stay empty, and getArch and getGatewayVersion get no values.
        File installPropsFile = new File(gatewayProperties + File.separator + "lib" + File.separator + "install-info.txt");
        Properties installProperties = new Properties();
        if(installPropsFile.exists()) {
            try {
                installProperties.load(new FileInputStream(installPropsFile));
            }
            catch (FileNotFoundException e) {
                System.err.println("FileNotFoundException! " + installPropsFile.getPath() + " could not be found. Properties will not be loaded from this file.");
            }
            catch (IOException e) {
                System.err.println("IOException! " + installPropsFile.getPath() + " could not be found. Properties will not be loaded from this file.");
            }
        }
        return installProperties;
    }

    private PersistentProperties readGatewayProperties() {
        String gatewayXml = getDataDir() + File.separator + GATEWAY_PROPS_FILENAME;
        String gatewayXmlClean = gatewayXml + "_clean";
        FileUtil.ensureFileExists(gatewayXml, gatewayXmlClean);
        try {
            // An IOException while loading becomes an IllegalStateException, which aborts the
            // constructor.
            return new PersistentProperties(new File(gatewayXml), "Gateway Properties");
        } catch (IOException e) {
            throw new IllegalStateException("Could not read catapult properties.", e);
        }
    }

    public static String getDataDir() {
        // For example, with data.dir unset and gateway.base set to /opt/gw, this returns
        // "/opt/gw/data/". The result always ends with a separator.
        String dataDir = System.getProperty("data.dir");
        if(dataDir == null) {
            String catapultBase = System.getProperty("gateway.base");
            System.err.printf("data.dir was not set. Defaulting to %s/data%n", catapultBase);
            dataDir = catapultBase + File.separator + "data";
        }

        if (!dataDir.endsWith(File.separator)) {
            dataDir = dataDir + File.separator;
        }

        return dataDir;
    }

    public void setHttpPort(int httpPort) {
        // The port change is passed straight to the web server manager.
        getWebServerManager().setHttpPort(httpPort);
    }

    public void setSslPort(int sslPort) {
        getWebServerManager().setHttpsPort(sslPort);
    }

    public String getArch(){
        // For example, arch "64" gives "64-bit".
        return installProperties.getProperty("arch") + "-bit";
    }

    public String getGatewayVersion(){
        return installProperties.getProperty("gateway.version");
    }

    public static int getMaxThreadCount(Properties gatewayProperties) {
        // If gateway.maxThreads is absent, the default of 300 is used. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.maxThreads", String.valueOf(DEFAULT_MAX_THREADS)));
    }

    public static int getAcceptQueueSize(Properties gatewayProperties) {
        // If gateway.acceptCount is absent, the default of 100 is used. A non-numeric value
        // throws.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.acceptCount", String.valueOf(DEFAULT_ACCEPT_QUEUE_SIZE)));
    }

    public static int getMetroSslPort(Properties gatewayProperties) {
        // If gateway.metroSSLPort is absent, 8060 is used.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.metroSSLPort", String.valueOf(8060)));
    }

    public DataServlet getDataServlet() {
        // These servlets are only held here. They are null until the setters are called.
        return dataServlet;
    }

    public void setDataServlet(DataServlet dataServlet) {
        this.dataServlet = dataServlet;
    }

    public ResourceServlet getResourceServlet() {
        return resourceServlet;
    }

    public void setResourceServlet(ResourceServlet resourceServlet) {
        this.resourceServlet = resourceServlet;
    }

    public boolean isServerStarted() {
        return server.isStarted();
    }


    /**
     * An inner class, so it can reach the enclosing server's redirect flag.
     */
    private class SslRequestMapper extends HttpsMapper {

        SslRequestMapper(IRequestMapper delegate, HttpsConfig sslConfig) {
            super(delegate, sslConfig);
        }

        @Override
        protected Scheme getDesiredSchemeFor(IRequestHandler handler) {
            // Forces HTTPS only while the gateway is RUNNING and the server has forced secure
            // redirects enabled. Scheme.ANY leaves the request on whatever scheme it arrived on.
            if (IgnitionGateway.get().getState() == ContextState.RUNNING && server.isForceSecureRedirect()) {
                return Scheme.HTTPS;
            }
            return Scheme.ANY;
        }

    }

    @Nonnull
    public SslManager getSslManager() {
        return server.getSslManager();
    }
    
    @Nonnull
    public WebServerManager getWebServerManager() {
        return server.getWebServerManager();
    }

}
