/*
 * Builds the gateway's web server from gateway.xml and the install-info.txt file, then exposes its
 * ports, addresses, SSL and session hooks and its servlet registration to the rest of the gateway.
 * The constructor reads both property sets and creates the IgnitionServer, passing
 * onMainContextInitialized as a callback. That callback is the only place servletContext is set,
 * so getServletContext, addServlet and removeServlet fail until it has run. On a commissioned
 * gateway the callback also publishes a ModuleContextWrapper, initializes the gateway and
 * schedules a thread-usage check. setDataServlet must be called before setupWebUi, and
 * setupGatewayServlets depends on the MapServlet stored as a servlet context attribute.
 */
package com.garvozo.ignition.gateway.web;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.filters.GatewayFilter;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.catapult.util.PersistentProperties;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCacheConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCookieConfig;
import com.garvozo.ignition.gateway.bootstrap.MapServlet;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.designer.DesignerWebSocketServlet;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.WebServerDetails;
import com.garvozo.ignition.gateway.modules.ModuleContextWrapper;
import com.garvozo.ignition.gateway.modules.ResourceServlet;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.servlets.DesignerLaunchServlet;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.GatewayInfoServlet;
import com.garvozo.ignition.gateway.servlets.ImageServlet;
import com.garvozo.ignition.gateway.servlets.JarDownloadServlet;
import com.garvozo.ignition.gateway.servlets.JpmsModuleServlet;
import com.garvozo.ignition.gateway.servlets.LaunchJarInfoServlet;
import com.garvozo.ignition.gateway.servlets.LaunchJarServlet;
import com.garvozo.ignition.gateway.servlets.LaunchManifestServlet;
import com.garvozo.ignition.gateway.servlets.RuntimeServlet;
import com.garvozo.ignition.gateway.servlets.ScriptModuleDownloadServlet;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.ignition.gateway.web.nav.NavigationModel;
import com.garvozo.ignition.gateway.web.nav.NavigationModelImpl;
import com.garvozo.ignition.gateway.web.session.WebUiSessionManagerImpl;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistryImpl;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionIdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

/**
 * Most getters delegate to the wrapped server or to its WebServerManager. The rest read the two
 * property sets loaded once in the constructor.
 */
public class WebResourceManagerImpl implements WebResourceManager {

    public static final String WEBSERVER_DIR = "webserver";
    public static final String GATEWAY_PROPS_FILENAME = "gateway.xml";
    public static final String INIT_PROPS_FILENAME = "init.properties";

    private static final String EXECUTION_OWNER = "WebResourceManager";
    private static final String WEBSERVER_THREADS_CHECK = "webserver-threads-check";

    private final LoggerEx log = LoggerEx.newBuilder()
        .eventSystem("GatewayContextImpl.systemEvent")
        .build(WebResourceManagerImpl.class.getSimpleName());

    /**
     * Default alias, kept only when gateway.xml has no gateway.metroKeystoreAlias key.
     */
    private String metroKeystoreAlias = "metro-key";


    /**
     * Fallback for getMaxThreadCount when gateway.maxThreads is absent.
     */
    public static final int DEFAULT_MAX_THREADS = 300;

    /**
     * Fallback for getAcceptQueueSize when gateway.acceptCount is absent.
     */
    public static final int DEFAULT_ACCEPT_QUEUE_SIZE = 100;

    private final IgnitionServer server;

    private final Properties installProperties;

    /**
     * Null until the server calls onMainContextInitialized; getServletContext guards every read.
     */
    private ServletContext servletContext;

    /**
     * Supplied from outside through setDataServlet; setupWebUi refuses to run while this is null.
     */
    private DataServlet dataServlet;
    private ResourceServlet resourceServlet;

    /**
     * Null until setupWebUi runs, so getWebSessionManager returns null before then.
     */
    private WebUiSessionManagerImpl sessionManager;
    private final SystemJsModuleRegistryImpl systemJsModuleRegistry = new SystemJsModuleRegistryImpl();
    /**
     * Field initializers run in textual order, so the registry declared above already exists here
     * and both objects share the same instance. Swapping the two declarations would pass null.
     */
    private final NavigationModelImpl navigationModel = new NavigationModelImpl(systemJsModuleRegistry);

    public WebResourceManagerImpl(ExecutorService executorService,
                                  ScheduledExecutorService scheduledExecutorService,
                                  EventBus gatewayEventBus) {
        // installProperties is final and must be assigned in every constructor path. getArch and
        // the commissioning callback later read it.
        installProperties = readInstallProperties();
        PersistentProperties gatewayProperties = readGatewayProperties();
        // A missing key keeps the "metro-key" default and logs a warning, not an error.
        if (gatewayProperties.containsKey("gateway.metroKeystoreAlias")) {
            metroKeystoreAlias = gatewayProperties.getProperty("gateway.metroKeystoreAlias");
        } else {
            log.warn("Unable to read \"gateway.metroKeystoreAlias\" gateway.xml property. Assuming metro keystore alias is: " + metroKeystoreAlias);
        }

        // The server directory is the "webserver" folder under the system base directory.
        Path pathToServerDir = SystemManagerImpl.get().getBaseDir().toPath().resolve(WEBSERVER_DIR);

        // this::onMainContextInitialized is handed to the server. The server later supplies the
        // ServletContext through it, and the rest of this class depends on that call.
        server = new IgnitionServer(
            pathToServerDir,
            gatewayProperties,
            executorService,
            scheduledExecutorService,
            gatewayEventBus,
            this::onMainContextInitialized
        );
    }

    public void restartMetroConnector() {
        server.restartMetroConnector();
    }
    
    /**
     * Get the configured port for the HTTP connector.
     *
     * @return the HTTP connector port
     */
    @Override
    public int getHttpPort() {
        return getWebServerManager().getConfig().getHttpPort();
    }

    /**
     * Get the configured port for the HTTPS connector.
     *
     * @return the HTTPS connector port
     */
    @Override
    public int getHttpsPort() {
        return getWebServerManager().getConfig().getHttpsPort();
    }

    /**
     * Example: HTTP 8088, HTTPS 8043, auto-detect on, force redirect off, HTTPS connector not
     * started. This gives the local address, port 8088 and no secure port. With auto-detect off,
     * any configured public address and ports replace the local ones.
     */
    public @NonNull WebServerDetails getWebServerDetails() {
        WebServerConfig webServerConfig = getWebServerManager().getConfig();

        boolean httpsConfigured = server.isHttpsConnectorStarted();
        boolean publicAddressEnabled = !webServerConfig.isAutoDetectPublicAddress();
        boolean forceHttps = webServerConfig.isForceSecureRedirect();

        String address = IgnitionGateway.get().getRedundancyManager().getLocalAddress();
        int port = webServerConfig.getHttpPort();
        int securePort = webServerConfig.getHttpsPort();

        if (publicAddressEnabled) {
            port = webServerConfig.getPublicHttpPort().orElse(port);
            securePort = webServerConfig.getPublicHttpsPort().orElse(securePort);
            address = webServerConfig.getPublicAddress().orElse(address);
        }

        // The HTTP port is dropped whenever a secure redirect is forced. The HTTPS port is dropped
        // only when the HTTPS connector is not started and no public address is configured.
        return new WebServerDetails(
            address,
            forceHttps ? OptionalInt.empty() : OptionalInt.of(port),
            !httpsConfigured && !publicAddressEnabled ? OptionalInt.empty() : OptionalInt.of(securePort)
        );
    }

    public boolean isForceSecureRedirect() {return server.isForceSecureRedirect();}

    public int getMetroSslPort() {return getWebServerManager().getConfig().getGatewayNetworkPort();}

    public String getMetroKeystoreAlias() {return metroKeystoreAlias;}

    /**
     * Fetch the servlet context. If this is called before the servlet context has been set
     * then an exception will be thrown.
     *
     * @return the servlet context
     */
    @Override
    public ServletContext getServletContext() {
        // Throws IllegalStateException rather than returning null if the server has not yet
        // supplied the context.
        return Optional.ofNullable(servletContext).orElseThrow(() ->
            new IllegalStateException("Servlet context not yet available"));
    }


    public void addServlet(String name, Class<? extends HttpServlet> servletClass) {
        // The MapServlet is looked up by attribute on each call. Calling this before the servlet
        // context exists throws IllegalStateException, and a missing attribute throws
        // NullPointerException.
        MapServlet mapServlet = (MapServlet) getServletContext()
            .getAttribute(MapServlet.CONTEXT_KEY);

        if (mapServlet == null)
            throw new NullPointerException("Map servlet not available.");

        mapServlet.addServlet(name, servletClass);
    }

    public void removeServlet(String name) {
        // During STOPPING this returns before touching the servlet context, so shutdown order
        // cannot make removal throw.
        if (IgnitionGateway.get().getState() == ContextState.STOPPING) {
            // Ignore requests to remove servlets that come in when the gateway is shutting down.
            log.tracef("Ignoring request to remove servlet '%s' because the gateway is shutting down.", name);
            return;
        }

        MapServlet mapServlet = (MapServlet) getServletContext().getAttribute(MapServlet.CONTEXT_KEY);

        // Unlike addServlet, a missing MapServlet here only logs a warning.
        if (mapServlet != null)
            mapServlet.removeServlet(name);
        else {
            log.warn("Trying to remove servlet \"" + name + "\", but map servlet is gone.");
        }
    }

    public Optional<HttpServletRequest> getServletRequest() {
        // Delegates to GatewayFilter's static lookup, which yields an empty Optional when it has
        // no request to return.
        return GatewayFilter.getServletRequest();
    }

    /**
     * The session context takes its random source, clock and ticker from the gateway rather than
     * creating its own.
     */
    private static WebUiSessionManagerImpl createWebUiSessionManager(IgnitionGateway gateway) {
        var log = LoggerEx.newBuilder().build("gateway.WebUiSessions");
        var random = gateway.getRandom();
        var clock = gateway.getClock();
        var ticker = gateway.getTicker();

        SessionManagerContext context = SessionManagerContext.builder()
            .setGatewayContext(gateway)
            .setLog(log)
            .setRandom(random)
            .setClock(clock)
            .setTicker(ticker)
            .build();

        // Built by fromSystemProperties from the "ignition.sessions" prefix, with 15 and 0 passed
        // as the remaining arguments.
        SessionManagerCacheConfig cacheConfig = SessionManagerCacheConfig.fromSystemProperties(
            "ignition.sessions",
            15,
            0
        );

        // "webui-sid" is the cookie name given to the session cookie config.
        SessionManagerCookieConfig cookieConfig = new SessionManagerCookieConfig("webui-sid");

        SessionManagerConfig config = new SessionManagerConfig(cacheConfig, cookieConfig);

        return new WebUiSessionManagerImpl(context, config);
    }

    /**
     * This setup has to happen after the DataServlet is set up.
     */
    public void setupWebUi(IgnitionGateway gateway) {
        // Fails with a NullPointerException carrying this message if setDataServlet has not
        // supplied a servlet yet.
        Preconditions.checkNotNull(dataServlet, "Cannot set up the web ui before the data servlet is ready");

        // Each call builds a fresh session manager and replaces any earlier one.
        sessionManager = createWebUiSessionManager(gateway);

        // The routes use the new session manager and are mounted on a route group named "app"
        // created from the data servlet.
        var routes = new WebUiRoutes(sessionManager);

        // Create and mount the routes
        routes.mount(dataServlet.createRouteGroup("app"));
    }

    @Override
    public WebUiSessionManagerImpl getWebSessionManager() {
        return sessionManager;
    }

    @Override
    public SystemJsModuleRegistryImpl getSystemJsModuleRegistry() {
        return systemJsModuleRegistry;
    }

    @Override
    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setupGatewayServlets() {
        // Each name becomes a key in the MapServlet, so these calls need the servlet context to be
        // available already.
        addServlet("gateway", Gateway.class); // Gateway Home

        // The class is cast through raw Class to match the parameter type, which is why unchecked
        // and rawtypes warnings are suppressed.
        addServlet("dws", (Class<? extends HttpServlet>) (Class) DesignerWebSocketServlet.class);
        addServlet("images", ImageServlet.class);
        addServlet("launchmf", LaunchManifestServlet.class);
        addServlet("jar", JarDownloadServlet.class);
        addServlet("scriptModules", ScriptModuleDownloadServlet.class);
        addServlet("launchbin", LaunchJarServlet.class);
        addServlet("gwinfo", GatewayInfoServlet.class);

        // Cast through raw Class in the same way as the dws entry above.
        addServlet("launchDesigner", (Class<? extends HttpServlet>) (Class) DesignerLaunchServlet.class);

        addServlet("clientJavaModules", JpmsModuleServlet.class);

        addServlet("launchclient-info", LaunchJarInfoServlet.class);
        addServlet("runtime", RuntimeServlet.class);


    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();

    }

    /**
     * The context is stored before the commissioning check. An uncommissioned gateway still gets a
     * usable servlet context but skips init and the thread check.
     */
    private void onMainContextInitialized(ServletContext servletContext) {
        this.servletContext = servletContext;

        if (CommissioningContext.get().isCommissioned()) {
            IgnitionGateway ignitionGateway = IgnitionGateway.get();
            // Passes the architecture string from getArch and the install file's conf.file value.
            ignitionGateway.updateInstallProperties(getArch(),
                installProperties.getProperty("conf.file"));

            // The wrapper is published before init runs, so code reached from init can find it by
            // this attribute key.
            servletContext.setAttribute(GatewayContext.SERVLET_CONTEXT_KEY, new ModuleContextWrapper(ignitionGateway));
            ignitionGateway.init();
            // Registered under this owner and task name, with two 60 values and TimeUnit.SECONDS
            // as the schedule arguments.
            ignitionGateway.getExecutionManager().registerAtFixedRateWithInitialDelay(
                EXECUTION_OWNER,
                WEBSERVER_THREADS_CHECK,
                () -> {
                    double usedThreads = this.server.getUsedThreads();
                    double totalThreads = this.server.getTotalThreads();
                    // Example: 280 used of 300 gives 0.933, above 0.90, so a warning reads 93.3%.
                    // If both counts are zero, the result is NaN, the comparison is false, and
                    // only the debug line is logged.
                    double used = usedThreads / totalThreads;

                    if (used > 0.90f) {
                        log.warnf("Web server thread utilization is at %.1f%%, this can cause the gateway user interface to become slow. The gateway may need to be configured to use more web server threads.", used * 100);
                    } else {
                        log.debugf("Web server thread utilization is at %.1f%%", used * 100);
                    }
                },
                60,
                TimeUnit.SECONDS,
                60
            );
        }
    }

    /**
     * A missing file yields empty Properties. Read errors are printed to stderr and whatever was
     * loaded is returned, so the constructor never fails here.
     */
    private Properties readInstallProperties() {
        File installPropsFile = SystemManagerImpl.get().getLibDir().toPath().resolve("install-info.txt").toFile();
        Properties installProperties = new Properties();

        if (installPropsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(installPropsFile)) {
                installProperties.load(fis);
            } catch (FileNotFoundException e) {
                System.err.println("FileNotFoundException! " + installPropsFile.getPath() + " could not be found. Properties will not be loaded from this file.");
            } catch (IOException e) {
                System.err.println("IOException! " + installPropsFile.getPath() + " could not be found. Properties will not be loaded from this file.");
            }
        }
        return installProperties;
    }

    private PersistentProperties readGatewayProperties() {
        // The data directory comes from the gateway's system manager, so the gateway singleton
        // must exist before this object is constructed.
        Path pathToDataDir = IgnitionGateway.get().getSystemManager().getDataDir().toPath();
        File gatewayXml = pathToDataDir.resolve(GATEWAY_PROPS_FILENAME).toFile();
        File gatewayXmlClean = pathToDataDir.resolve(GATEWAY_PROPS_FILENAME + "_clean").toFile();
        // Both gateway.xml and its "_clean" sibling are passed to FileUtil before gateway.xml is
        // read.
        FileUtil.ensureFileExists(gatewayXml, gatewayXmlClean);

        try {
            return new PersistentProperties(gatewayXml, "Gateway Properties");
        } catch (IOException e) {
            // The IOException is wrapped as unchecked, so a bad gateway.xml aborts construction.
            throw new IllegalStateException("Could not read catapult properties.", e);
        }
    }

    public void setHttpPort(int httpPort) {
        getWebServerManager().setHttpPort(httpPort);
    }

    public void setSslPort(int sslPort) {
        getWebServerManager().setHttpsPort(sslPort);
    }

    public String getArch() {
        // Example: arch=64 gives "64-bit". Without the key the result is "null-bit".
        return installProperties.getProperty("arch") + "-bit";
    }

    public String getGatewayVersion() {
        return installProperties.getProperty("gateway.version");
    }

    public static int getMaxThreadCount(Properties gatewayProperties) {
        // Absent keys use 300. A non-numeric value throws NumberFormatException from parseInt.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.maxThreads", String.valueOf(DEFAULT_MAX_THREADS)));
    }

    public static int getAcceptQueueSize(Properties gatewayProperties) {
        // Same rule as above, with 100 as the fallback.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.acceptCount", String.valueOf(DEFAULT_ACCEPT_QUEUE_SIZE)));
    }

    public static int getMetroSslPort(Properties gatewayProperties) {
        // Falls back to "8060" when gateway.metroSSLPort is missing; the value is parsed like the
        // other two.
        return Integer.parseInt(gatewayProperties.getProperty("gateway.metroSSLPort", String.valueOf("8060")));
    }


    public DataServlet getDataServlet() {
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

    /**
     * Check to see if the webserver is started
     *
     * @return '{@code true}' if the webserver is started, '{@code false}' if not
     */
    public boolean isServerStarted() {
        // Delegates to the wrapped server's started flag.
        return server.isStarted();
    }

    /**
     * Get the web server status with extended details.
     *
     * @param out appendable for logging
     * @throws IOException if unable to write web server status
     */
    public void writeServerDump(Appendable out) throws IOException {
        // Writes the server's own dump text straight into the given appendable.
        this.server.writeServerDump(out);
    }

    /**
     * Get the SSL Manager.
     *
     * @return the SSL Manager.
     */
    public @NonNull SslManager getSslManager() {
        return this.server.getSslManager();
    }

    /**
     * Get the web server manager.
     *
     * @return the web server manager.
     */
    public @NonNull WebServerManager getWebServerManager() {
        // The port getters and setters above all reach the web server configuration through this
        // call.
        return this.server.getWebServerManager();
    }

    public @NonNull Optional<HttpSession> getHttpSession(String id) {
        // The wrapped server looks up the session by id and returns an empty Optional when it has
        // none.
        return server.getHttpSession(id);
    }

    public void addHttpSessionIdListener(HttpSessionIdListener listener) {
        // The listener is registered on the wrapped server, not stored in this class.
        server.addHttpSessionIdListener(listener);
    }

    public void removeHttpSessionIdListener(HttpSessionIdListener listener) {
        server.removeHttpSessionIdListener(listener);
    }
}
