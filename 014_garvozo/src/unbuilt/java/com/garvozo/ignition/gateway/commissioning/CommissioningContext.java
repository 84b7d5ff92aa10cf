/*
 * Holds the process-wide commissioning state. A lazily created singleton loads the init, install
 * and commissioning property files and builds an insertion-ordered map of commissioning resources.
 * It can also mount a Jetty web application in the server's handler collection. needsCommissioning
 * filters the resources against the commissioning properties and records the result, which
 * getSteps then orders by step type. save lets each resource write into the commissioning
 * properties and rewrites all three files. continueGatewayStartup marks the state commissioned and
 * notifies listeners, and cleanupConnectors detaches the web handlers again.
 */
package com.garvozo.ignition.gateway.commissioning;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.headers.SecurityHeader;
import com.garvozo.catapult.redirects.IgnitionSecureRedirectHandler;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.commissioning.resources.ActivationResource;
import com.garvozo.ignition.gateway.commissioning.resources.CommissioningResource;
import com.garvozo.ignition.gateway.commissioning.resources.ConnectionsResource;
import com.garvozo.ignition.gateway.commissioning.resources.CredentialsResource;
import com.garvozo.ignition.gateway.commissioning.resources.IaLicenseAgreementResource;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalResource;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class CommissioningContext
{
    /**
     * Joined with "properties" to name init.properties in the data directory.
     */
    public static final String INIT_FILE_PREFIX = "init.";
    /**
     * Key inside commissioningProps; resetAdminPassword stores NEEDS_COMMISSIONING under it and
     * writes the file at once.
     */
    public static final String COMMISSIONED_PROP = "isCommissioned";

    private static final String COMMISSIONING_PROPS_FILE = "commissioning.json";
    /**
     * Name of the copy made in the data directory when commissioning.json cannot be parsed.
     */
    private static final String COMMISSIONING_PROPS_FILE_BAK = "commissioning.json.bak";

    /**
     * Filled on the first getUserLibPath call and reused afterwards, including when it holds the
     * fallback path.
     */
    private String userLibDir;
    private CommissioningState state;
    /**
     * Single shared instance, created inside the synchronized get().
     */
    private static CommissioningContext context;
    private Server server;
    /**
     * LinkedHashMap keeps insertion order: eula, the supplemental entries, activated, authSetup,
     * connections, then any entries added later through setCommissioningResource.
     */
    private Map<String, CommissioningResource> commissioningResources;
    /**
     * Result of the last needsCommissioning call; removeFromNeedsCommissioning replaces it with a
     * filtered copy instead of changing the list in place.
     */
    private List<CommissioningResource> needCommissioning;
    private WebAppContext webAppContext;
    private List<CommissioningListener> listeners;

    /**
     * Starts as an empty Properties object and is replaced by setGatewayProperties; if it ever
     * becomes null, needsCommissioning reports ERROR.
     */
    private Properties gatewayProps;
    private Properties installProps;
    private Properties initProps;
    private Properties commissioningProps;
    /**
     * Only ever set to true, by needsCommissioningInternal when no internal database exists; once
     * set, it stays true.
     */
    private boolean firstRun;
    private File installPropsFile;
    private File initPropsFile;
    private File commissioningPropsFile;

    private ConnectionsResource connectionsResource;
    private WebServerManager webServerManager;
    private HandlerCollection handlerCollection;
    /**
     * Kept so that cleanupConnectors can remove and stop the same handler list that
     * setupWebAppContext added.
     */
    private HandlerList handlers;

    /**
     * The constructor starts in COMMISSIONING; needsCommissioning moves the state to
     * NEEDS_COMMISSIONING, COMMISSIONED or ERROR.
     */
    public enum CommissioningState
    {
        COMMISSIONED,
        COMMISSIONING,
        NEEDS_COMMISSIONING,
        ERROR
    }

    /**
     * getSteps sorts by these constants in declaration order, so reordering them changes the order
     * in which steps are presented.
     */
    public enum StepType
    {
        edition,
        license,
        activation,
        authentication,
        connections,
        finished
    }

    /**
     * onComplete receives the flag passed to continueGatewayStartup.
     */
    public interface CommissioningListener
    {
        void onComplete(boolean continueStartup);
    }

    private final LoggerEx log = new LoggerEx.Builder().build("Commissioning");

    private static final String NAME_PROP = "name";

    /**
     * Module file names that maybeRemoveModules deletes from the user-lib modules directory after
     * the edition changes to maker.
     */
    private static final List<String> MAKER_MODULE_BLACKLIST = List.of(
        "BACnet Driver-module.modl",
        "Enterprise Administration-module.modl",
        "DNP3-Driver.modl",
        "OPCCom Tunneller-module.modl",
        "OPCCom-module.modl",
        "SECSGEM-module.modl",
        "Serial Support Client-module.modl",
        "SMS Notification-module.modl",
        "Symbol Factory-module.modl",
        "Vision-module.modl",
        "Voice Notification-module.modl",
        "Web Browser Module.modl"
    );

    /**
     * Same as the maker list, but applied when the edition changes to edge.
     */
    private static final List<String> EDGE_MODULE_BLACKLIST = List.of(
        "Reporting-module.modl",
        "SFC-module.modl",
        "SMS Notification-module.modl",
        "SQL Bridge-module.modl",
        "Voice Notification-module.modl"
    );

    /**
     * Package-private, so instances come from get() or from subclasses in this package. A
     * malformed commissioning.json makes the constructor throw, so get() never stores a half-built
     * instance.
     */
    CommissioningContext()
    {
        commissioningResources = new LinkedHashMap<>();
        // Passed to loadJsonProperties; its entries are later inserted right after eula so they
        // keep that place in the ordered map.
        Map<String, SupplementalResource> supplementalLicenseResources = new LinkedHashMap<>();
        needCommissioning = new ArrayList<>();
        listeners = new ArrayList<>();
        state = CommissioningState.COMMISSIONING;

        initPropsFile = new File(WebResourceManagerImpl.getDataDir() + File.separator + INIT_FILE_PREFIX + "properties");
        commissioningPropsFile = new File(WebResourceManagerImpl.getDataDir() + File.separator + COMMISSIONING_PROPS_FILE);
        installPropsFile = new File(System.getProperty("gateway.base") + File.separator + "lib" + File.separator + "install-info.txt");

        gatewayProps = new Properties();

        initProps = CommissioningUtils.loadProperties(initPropsFile);
        installProps = CommissioningUtils.loadProperties(installPropsFile);
        try {
            // Only JsonParseException is handled here; the bad file is backed up before the
            // exception propagates.
            commissioningProps = CommissioningUtils.loadJsonProperties(commissioningPropsFile, supplementalLicenseResources);
        } catch (JsonParseException e) {
            log.errorf("The " + COMMISSIONING_PROPS_FILE + " file is malformed. Creating backup " + COMMISSIONING_PROPS_FILE_BAK + ". " +
                    "Please fix or remove existing " + COMMISSIONING_PROPS_FILE + " and restart Ignition", e);
            try {
                // A failed backup only logs a warning; the parse exception is still rethrown
                // below.
                FileUtil.copyFile(commissioningPropsFile,
                        new File(WebResourceManagerImpl.getDataDir(), COMMISSIONING_PROPS_FILE_BAK));
            } catch (IOException copyException) {
                log.warnf("Unable to create " + COMMISSIONING_PROPS_FILE_BAK, copyException);
            }
            // Because the constructor fails, get() leaves context null and the next call tries
            // loading again.
            throw e;
        }

        // Both flags are read once and passed to the activation and credentials resources; later
        // changes on disk are not seen by those instances.
        boolean dbExists = CommissioningUtils.internalDbExists();
        boolean restoreFileStaged = CommissioningUtils.restoreFileStaged();

        connectionsResource = new ConnectionsResource(initProps, gatewayProps);
        // Insertion order here fixes the iteration order of the resource map and of everything
        // derived from it.
        commissioningResources.put("eula", new IaLicenseAgreementResource());
        commissioningResources.putAll(supplementalLicenseResources);
        commissioningResources.put("activated", new ActivationResource(dbExists, restoreFileStaged));
        commissioningResources.put("authSetup", new CredentialsResource(dbExists, restoreFileStaged));
        commissioningResources.put("connections", connectionsResource);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CommissioningContext get()
    {
        if (context == null) {
            context = new CommissioningContext();
        }
        return context;
    }

    /**
     * Runs once: after server is set, later calls return immediately, so the handlers are never
     * added twice.
     */
    public void setupWebAppContext(IgnitionServer ignitionServer, Server server, HandlerCollection handlerCollection, WebServerManager webServerManager)
    {
        if (this.server != null) {
            return;
        }

        this.server = server;
        this.handlerCollection = handlerCollection;
        this.webServerManager = webServerManager;
        this.connectionsResource.setWebServerManager(webServerManager);

        String webdefaultXml = "webserver" + File.separator + "webdefault.xml";
        String resourceBase = "webserver" + File.separator + "webapps" + "/commissioning";
        String webXml = resourceBase + "/WEB-INF/web.xml";

        // If the web.xml doesn't exist, restore it from the clean backup copy.
        String webXmlClean = webXml + "_clean";
        FileUtil.ensureFileExists(webXml, webXmlClean);

        webAppContext = new WebAppContext();
        webAppContext.setDefaultsDescriptor(webdefaultXml);
        webAppContext.setDescriptor(webXml);
        webAppContext.setResourceBase(resourceBase);
        // In Jetty, parent loader priority makes the web app load classes from the parent class
        // loader first.
        webAppContext.setParentLoaderPriority(true);
        webAppContext.setServer(server);
        // Error pages produced by this web app will not include stack traces.
        webAppContext.getErrorHandler().setShowStacks(false);

        // SameSite is set on the session handler only when the server provides a value.
        ignitionServer.getSameSite().ifPresent(ss -> {
            SessionHandler sessionHandler = webAppContext.getSessionHandler();
            sessionHandler.setSameSite(ss);
        });

        // Jetty's HandlerList passes a request to its handlers in insertion order and stops once
        // one marks it handled, so the header and redirect handlers come before the web app.
        handlers = new HandlerList();

        // Add a security headers handler, if one is available
        SecurityHeader.createHandler().ifPresent(handlers::addHandler);

        // Make the commissioning web pages secure by redirecting content
        handlers.addHandler(new IgnitionSecureRedirectHandler(ignitionServer));

        handlers.addHandler(webAppContext);

        // Adds the whole list to the shared collection as one handler; cleanupConnectors removes
        // this same object.
        this.handlerCollection.addHandler(handlers);
    }

    /**
     * Listeners are called in the order they were registered and then cleared, so a second call
     * sets the state again but notifies no one.
     */
    public void continueGatewayStartup(boolean continueStartup)
    {
        setState(CommissioningState.COMMISSIONED);
        for (CommissioningListener listener : listeners) {
            listener.onComplete(continueStartup);
        }
        listeners.clear();
    }

    /**
     * Run this only after setupWebAppContext. Otherwise the fields are null, and the exception is
     * caught like any other: the state becomes ERROR and the error is wrapped in a
     * RuntimeException.
     */
    public void cleanupConnectors()
    {
        try {
            handlerCollection.removeHandler(handlers);
            handlers.stop();
        } catch (Exception e) {
            setState(CommissioningState.ERROR);
            throw new RuntimeException("Unable to tear down the commissioning context", e);
        }
    }

    /**
     * Logs every change except ERROR with lower-cased names, for example "from commissioning to
     * needs_commissioning"; ERROR logs a fixed message instead.
     */
    private void setState(CommissioningState newState)
    {
        if (newState == CommissioningState.ERROR) {
            log.errorf("Commissioning Faulted! " + COMMISSIONING_PROPS_FILE + " missing!");
        } else {
            log.infof("Commissioning State updated from %s to %s", state.name().toLowerCase(), newState.name().toLowerCase());
        }
        state = newState;
    }

    /**
     * Changes only the commissioning properties and their file, not the in-memory state. It throws
     * when the properties were never loaded.
     */
    public void resetAdminPassword()
    {
        if (commissioningProps != null) {
            commissioningProps.setProperty(COMMISSIONED_PROP, CommissioningState.NEEDS_COMMISSIONING.toString());
            CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
        } else {
            throw new RuntimeException("Unable to trigger password reset.");
        }
    }

    public void addListener(CommissioningListener listener)
    {
        listeners.add(listener);
    }

    public boolean isCommissioned()
    {
        return state.equals(CommissioningState.COMMISSIONED);
    }

    /**
     * Three outcomes: missing properties give ERROR and false; any pending resource gives
     * NEEDS_COMMISSIONING and true; otherwise the state becomes COMMISSIONED and the result is
     * false.
     */
    public boolean needsCommissioning()
    {
        needCommissioning = needsCommissioningInternal(new HashMap<>(getCommissioningResources()), true);
        if (gatewayProps == null || commissioningProps == null) {
            setState(CommissioningState.ERROR);
            return false;
        } else if (!needCommissioning.isEmpty()){
            setState(CommissioningState.NEEDS_COMMISSIONING);
            return true;
        } else {
            // Assigned directly, so this transition skips the log line that setState writes.
            state = CommissioningState.COMMISSIONED;
            return false;
        }
    }

    /**
     * Checks the map it is given, and callers in this document pass a copy. It sets firstRun as a
     * side effect, and allowStateChange decides whether missing properties may set ERROR.
     */
    List<CommissioningResource> needsCommissioningInternal(Map<String, CommissioningResource> resources, boolean allowStateChange)
    {
        if (!CommissioningUtils.internalDbExists()) {
            firstRun = true;
        }

        if (gatewayProps != null && commissioningProps != null) {
            List<CommissioningResource> resourcesNeedingCommissioning = resources.values()
                    .stream()
                    .filter(r -> r.needsCommissioning(commissioningProps))
                    .collect(Collectors.toList());
            return resourcesNeedingCommissioning;
        } else {
            if (allowStateChange) setState(CommissioningState.ERROR);
            return Collections.emptyList();
        }
    }

    /**
     * Also forwards the new properties to connectionsResource, so both see the same object.
     */
    public void setGatewayProperties(Properties gatewayProps)
    {
        this.gatewayProps = gatewayProps;
        connectionsResource.setGatewayProperties(gatewayProps);
    }

    public Properties getCommissioningProperties()
    {
        return commissioningProps;
    }

    public void writeCommissioningProps()
    {
        CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
    }

    /**
     * Returns the live map rather than a copy; the subclass changes resources through it.
     */
    public Map<String, CommissioningResource> getCommissioningResources()
    {
        return commissioningResources;
    }

    public void setCommissioningResource(String name, CommissioningResource resource)
    {
        commissioningResources.put(name, resource);
    }

    public List<CommissioningResource> getNeedCommissioning()
    {
        return needCommissioning;
    }

    /**
     * Removes every entry whose name equals the argument, so duplicate names all go at once; an
     * unknown name leaves the contents unchanged.
     */
    public void removeFromNeedsCommissioning(String name)
    {
        needCommissioning = needCommissioning
                            .stream()
                            .filter(commissioningResource -> !commissioningResource.getName().equals(name))
                            .collect(Collectors.toList());
    }

    public ContextHandler.Context getServletContext()
    {
        return webAppContext.getServletContext();
    }

    /**
     * Sorts pending resources by StepType order and drops those that do not apply to the edition.
     * It then maps name to step name, for example a connections resource and a license resource
     * give license first. A repeated name keeps its first position but takes the later value.
     */
    public Map<String, String> getSteps()
    {
        Map<String, String> resources = new LinkedHashMap<>();
        getNeedCommissioning().stream()
                .sorted(Comparator.comparing(CommissioningResource::getStepType))
                .filter(CommissioningResource::appliesToEdition)
                .forEach(resource -> resources.put(resource.getName(), resource.getStepType().name()));
        return resources;
    }

    /**
     * Empty when gateway.version is absent or Version.parse throws; the parse error itself is
     * discarded.
     */
    public Optional<Version> getIgnitionVersion()
    {
        String versionString = installProps.getProperty("gateway.version");
        return Optional.ofNullable(versionString).flatMap(s -> {
            try {
                return Optional.of(Version.parse(s));
            } catch (Exception ex) {
                return Optional.empty();
            }
        });
    }

    /**
     * Defaults to 8088 when the key is absent; a non-numeric value throws NumberFormatException.
     */
    public int getPort()
    {
        return Integer.parseInt(gatewayProps.getProperty("gateway.port", Integer.toString(8088)));
    }

    /**
     * Defaults to 8043 when gateway.sslport is absent, with the same parsing rule as getPort.
     */
    public int getSslPort()
    {
        return Integer.parseInt(gatewayProps.getProperty("gateway.sslport", Integer.toString(8043)));
    }

    /**
     * Without a manager, or with public address auto-detection on, this is the local port.
     * Otherwise it is the configured public port, for example 80, or the local port when that
     * setting is null.
     */
    public int getPublicPort() {
        if (null == webServerManager || webServerManager.getConfig().isAutoDetectPublicAddress())
            return getPort();
        return Objects.requireNonNullElse(webServerManager.getConfig().getPublicHttpPort(), getPort());
    }

    public int getPublicSslPort() {
        if (null == webServerManager || webServerManager.getConfig().isAutoDetectPublicAddress())
            return getSslPort();
        return Objects.requireNonNullElse(webServerManager.getConfig().getPublicHttpsPort(), getSslPort());
    }

    /**
     * Follows the same rule as the port getters: the argument is returned unless a configured
     * public address exists and auto-detection is off.
     */
    public String getPublicAddressOrElse(String address) {
        if (null == webServerManager || webServerManager.getConfig().isAutoDetectPublicAddress())
            return address;
        return Objects.requireNonNullElse(webServerManager.getConfig().getPublicAddress(), address);
    }

    /**
     * Restores main web.xml from its _clean copy if needed and reads the userlib.dir parameter.
     * Any failure falls back to user-lib, resolved against the working directory, and either
     * result is cached.
     */
    public String getUserLibPath() {
        if (null == userLibDir) {
            try {
                String mainResource = "webserver" + File.separator + "webapps" + "/main";
                String webXml = mainResource + "/WEB-INF/web.xml";
                String webXmlClean = webXml + "_clean";
                FileUtil.ensureFileExists(webXml, webXmlClean);

                userLibDir = new File(CommissioningUtils.getWebXmlParam(new File(webXml), "userlib.dir"))
                        .getAbsolutePath();
            } catch (Exception e) {
                log.warn("unable to read web.xml 'userlib.dir' property. falling back to 'user-lib'", e);
                userLibDir = new File("user-lib").getAbsolutePath();
            }
        }
        return userLibDir;
    }

    /**
     * Requires setupWebAppContext to have supplied the web server manager.
     */
    public boolean getUseSsl() {
        return webServerManager.getConfig().isForceSecureRedirect();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Returns null when the ports are acceptable, otherwise the message for the first failed
     * check. Checks run in this order: parsing, collisions, range, root-only range, availability.
     * For example, a non-root user entering 80, 8043 and 8060 passes the first three and fails the
     * root-only check.
     */
    public @Nullable String checkPorts(String httpPort, String httpsPort, String gatewayNetworkPort) {
        WebServerConfig config = webServerManager.getConfig();

        int http = parsePort(httpPort);
        int https = parsePort(httpsPort);
        int gn = parsePort(gatewayNetworkPort);
        // parsePort turns unparsable text into -1, so this message also covers non-numeric input.
        if (http == -1 || https == -1 || gn == -1) {
            return "A port value of '-1' is not valid.";
        }
        // A set of the three values with fewer than three members means at least two match, for
        // example 8088, 8088 and 8060 give a set of size 2.
        if (new HashSet<>(List.of(http, https, gn)).size() != 3) {
            return String.format("The ports '%s', '%s', and '%s' cannot collide", httpPort, httpsPort, gn);
        }
        if (http < 1 || http > 65535 || https < 1 || https > 65535 || gn < 1 || gn > 65535) {
            return "Ports must fall between 1 and 65535 (inclusive)";
        }
        if (CommissioningUtils.isNotRootLevel()) {
            if ((http < 1024 || https < 1024 || gn < 1024)) {
                return String.format(
                    "The ports '%s', '%s', and '%s' cannot be within the range (1-1023) due to not being the root user.",
                    httpPort, httpsPort, gn
                );
            }
        }
        List<Integer> unavailablePorts = new ArrayList<>();
        // A port equal to the one currently configured is not probed, so keeping the current value
        // never adds it to the unavailable list.
        if (config.getHttpPort() != http && !CommissioningUtils.portIsAvailable(http)) {
            unavailablePorts.add(http);
        }
        if (config.getHttpsPort() != https && !CommissioningUtils.portIsAvailable(https)) {
            unavailablePorts.add(https);
        }
        if (config.getGatewayNetworkPort() != gn && !CommissioningUtils.portIsAvailable(gn)) {
            unavailablePorts.add(gn);
        }
        return unavailablePorts.isEmpty() ? null : String.format("The port(s) %s are unavailable", unavailablePorts);
    }

    /**
     * -1 is the failure value, and checkPorts rejects it before any other check.
     */
    private int parsePort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            log.errorf("Unable to parse the port '%s' to integer.", port);
            return -1;
        }
    }

    /**
     * Builds the current http, https and gan ports from the live config. When not running as root,
     * a notRoot entry with range 1-1023 comes first.
     */
    public JsonObject getConnectionPorts() {
        WebServerConfig config = webServerManager.getConfig();

        // {"data": [{name:"", port: ...}, ...]}
        JsonObject parent = new JsonObject();
        JsonArray data = new JsonArray();
        if (CommissioningUtils.isNotRootLevel()) {
            JsonObject nonRoot = new JsonObject();
            nonRoot.addProperty(NAME_PROP, "notRoot");
            nonRoot.addProperty("port", "1-1023");
            data.add(nonRoot);
        }

        JsonObject port = new JsonObject();
        port.addProperty(NAME_PROP, "httpPort");
        port.addProperty("port", config.getHttpPort());
        data.add(port);

        JsonObject sslPort = new JsonObject();
        sslPort.addProperty(NAME_PROP, "httpsPort");
        sslPort.addProperty("port", config.getHttpsPort());
        data.add(sslPort);

        JsonObject ganPort = new JsonObject();
        ganPort.addProperty(NAME_PROP, "ganPort");
        ganPort.addProperty("port", config.getGatewayNetworkPort());
        data.add(ganPort);

        parent.add("data", data);
        return parent;
    }

    /**
     * Each resource writes into commissioningProps first, and only then are the three files
     * written and unsupported modules pruned. Failures writing the edition to the config file or
     * creating jre-tmp are only logged and do not stop save.
     */
    public void save()
    {
        getCommissioningResources().values().forEach(res -> res.saveProperties(commissioningProps));
        writeAllPropsToFileSystem();
        maybeRemoveModules();
        try {
            CommissioningUtils.maybeWriteEditionToConf();
        } catch (IOException e) {
            log.errorf("Could not write edition change to ignition.conf!", e);
        }

        try {
            CommissioningUtils.maybeCreateJreTmpFolder();
        } catch (IOException e) {
            log.errorf("Could not create 'jre-tmp' dir which may be required by edge!", e);
        }
    }

    /**
     * Does nothing unless the edition changed. Standard returns at once, and any edition other
     * than maker or edge keeps the empty list, so nothing is deleted.
     */
    void maybeRemoveModules() {
        if (!CommissioningUtils.editionWasChanged() || PlatformEdition.isStandard()) return;

        List<String> modulesToRemove = Collections.emptyList();
        if (PlatformEdition.isMaker()) {
            modulesToRemove = MAKER_MODULE_BLACKLIST;
        } else if (PlatformEdition.isEdge()){
            modulesToRemove = EDGE_MODULE_BLACKLIST;
        }

        Path modulesDir = Path.of(getUserLibPath()).resolve("modules");
        modulesToRemove.forEach(name -> {
            try {
                // deleteIfExists returns true only when a file was present, so modules that are
                // already gone are skipped silently.
                if (Files.deleteIfExists(modulesDir.resolve(name))){
                    log.infof("%s is incompatible with %s edition and was removed.", name, PlatformEdition.get().toString());
                }
            } catch (IOException e) {
                log.warnf("Module '%s' is incompatible with %s edition but could not be removed.", name, PlatformEdition.get().toString(), e);
            }
        });
    }

    /**
     * Writes init, install, then commissioning properties, each to the same file it was loaded
     * from.
     */
    private void writeAllPropsToFileSystem() {
        CommissioningUtils.writePropsToFile(initProps, initPropsFile);
        CommissioningUtils.writePropsToFile(installProps, installPropsFile);
        CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
    }
}
