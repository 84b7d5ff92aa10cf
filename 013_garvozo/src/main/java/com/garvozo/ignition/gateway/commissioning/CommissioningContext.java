/*
 * Tracks the gateway's commissioning (first-setup) state through one shared instance. That
 * instance loads the init, install and commissioning property files and builds an ordered map of
 * commissioning resources, each of which reports whether it still needs setup. Once the web server
 * exists, setupWebAppContext mounts a commissioning web app behind a secure-redirect handler and a
 * header-applying rewrite handler, and cleanupConnectors removes that same handler sequence later.
 * needsCommissioning works out the pending resources and the state, getSteps orders them for
 * display, and save pushes every resource's values into the commissioning properties and writes
 * the three files. Port helpers validate candidate ports and read the configured or public ports.
 */
package com.garvozo.ignition.gateway.commissioning;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.handlers.IgnitionErrorPageErrorHandler;
import com.garvozo.catapult.headers.SecurityHeader;
import com.garvozo.catapult.redirects.IgnitionSecureRedirectHandler;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.commissioning.resources.ActivationResource;
import com.garvozo.ignition.gateway.commissioning.resources.CommissioningResource;
import com.garvozo.ignition.gateway.commissioning.resources.ConnectionsResource;
import com.garvozo.ignition.gateway.commissioning.resources.CredentialsResource;
import com.garvozo.ignition.gateway.commissioning.resources.IaLicenseAgreementResource;
import com.garvozo.ignition.gateway.commissioning.resources.ModuleCommissionResource;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalResource;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.jspecify.annotations.Nullable;

/**
 * The constructor is package-private, so code outside this package reaches the instance only
 * through get().
 */
@SuppressWarnings({"UnstableApiUsage", "ResultOfMethodCallIgnored"})
public class CommissioningContext {

    public static final String INIT_FILE_PREFIX = "init.";
    // Key read in two places: as a stored commissioning property (resetAdminPassword writes an
    // enum name here) and in each resource's getValues map, where the value "COMMISSIONING" marks
    // changes that should be persisted.
    public static final String COMMISSIONED_PROP = "isCommissioned";

    private static final String COMMISSIONING_PROPS_FILE = "commissioning.json";
    // Backup target written only when commissioning.json fails to parse, so the malformed content
    // is kept before the exception propagates.
    private static final String COMMISSIONING_PROPS_FILE_BAK = COMMISSIONING_PROPS_FILE + ".bak";

    // Starts as COMMISSIONING and is moved by setState, needsCommissioning, continueGatewayStartup
    // and cleanupConnectors.
    private CommissioningState state;
    // Created lazily by the synchronized get(); stays null if construction throws, so a later
    // get() tries again.
    private static CommissioningContext context;
    private Server server;
    // Insertion order is eula, any supplemental entries, activated, authSetup, connections,
    // modules; save calls saveProperties in this order.
    private final Map<String, CommissioningResource> commissioningResources;
    // Replaced wholesale by needsCommissioning and removeFromNeedsCommissioning rather than
    // mutated in place.
    private List<CommissioningResource> needCommissioning;
    private WebAppContext webAppContext;
    // Notified once by continueGatewayStartup and then cleared.
    private final List<CommissioningListener> listeners;
    // Starts as an empty Properties and is replaced by setGatewayProperties; a null here makes
    // needsCommissioning report ERROR.
    private Properties gatewayProps;
    private final Properties installProps;
    private final Properties initProps;
    private final Properties commissioningProps;
    private boolean firstRun;
    private final File installPropsFile;
    private final File initPropsFile;
    private final File commissioningPropsFile;
    private final ConnectionsResource connectionsResource;
    private WebServerManager webServerManager;
    private Handler.Collection handlerCollection;
    // The sequence this class adds to handlerCollection, kept so cleanupConnectors can remove
    // exactly it.
    private Handler.Sequence handlers;

    private final LoggerEx log = new LoggerEx.Builder().build("Commissioning");

    CommissioningContext() {
        this.commissioningResources = new LinkedHashMap<>();
        // Handed to loadJsonProperties and merged in right after the eula entry, so whatever that
        // call places in it keeps that position in the resource map.
        Map<String, SupplementalResource> supplementalLicenseResources = new LinkedHashMap<>();
        this.needCommissioning = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.state = CommissioningState.COMMISSIONING;

        SystemManager systemManager = SystemManagerImpl.get();
        Path pathToDataDir = systemManager.getDataDir().toPath();
        initPropsFile = pathToDataDir.resolve("init.properties")
            .toFile();
        commissioningPropsFile = pathToDataDir.resolve(COMMISSIONING_PROPS_FILE).toFile();
        installPropsFile = systemManager.getLibDir().toPath().resolve("install-info.txt").toFile();
        gatewayProps = new Properties();

        // Loaded before the resources are built because connectionsResource is given this same
        // initProps object.
        initProps = CommissioningUtils.loadProperties(initPropsFile);
        installProps = CommissioningUtils.loadProperties(installPropsFile);

        try {
            commissioningProps = CommissioningUtils.loadJsonProperties(commissioningPropsFile, supplementalLicenseResources);
        } catch (JsonParseException e) {
            log.errorf("The commissioning.json file is malformed. Creating backup commissioning.json.bak. Please fix or remove existing " +
                "commissioning.json and restart Ignition", e);

            try {
                // A failed copy is only logged; the original parse exception is still rethrown, so
                // construction fails either way.
                FileUtil.copyFile(commissioningPropsFile, pathToDataDir.resolve(COMMISSIONING_PROPS_FILE_BAK).toFile());
            } catch (IOException io) {
                log.warnf("Unable to create commissioning.json.bak", io);
            }

            throw e;
        }

        // Both flags are read once here and passed to the activation, credentials and connections
        // resources, so they reflect startup conditions only.
        boolean commissioningJsonExists = CommissioningUtils.commissioningJsonExists();
        boolean restoreFileStaged = CommissioningUtils.restoreFileStaged();
        // Shares the initProps and gatewayProps objects; setGatewayProperties later swaps the
        // gateway props both here and in the resource.
        connectionsResource = new ConnectionsResource(this.initProps, this.gatewayProps, restoreFileStaged);

        //Additional resources are added here.
        commissioningResources.put("eula", new IaLicenseAgreementResource());
        commissioningResources.putAll(supplementalLicenseResources);
        commissioningResources.put("activated", new ActivationResource(commissioningJsonExists, restoreFileStaged));
        commissioningResources.put("authSetup", new CredentialsResource(commissioningJsonExists, restoreFileStaged));
        commissioningResources.put("connections", connectionsResource);
        try {
            // An IOException here ends the JVM with status 1 instead of leaving a context without
            // a modules step.
            commissioningResources.put("modules", ModuleCommissionResource.create());
        } catch (IOException e) {
            System.exit(1);
        }
    }



    // The first call does all file loading, so it can throw a JsonParseException from the
    // constructor.
    public static synchronized CommissioningContext get() {
        if (context == null) {
            context = new CommissioningContext();
        }
        return context;
    }

    public void setupWebAppContext(IgnitionServer ignitionServer,
                                   Server server,
                                   Handler.Collection handlerCollection,
                                   WebServerManager webServerManager) {
        // Makes repeated calls no-ops; without it a second handler sequence would be added to the
        // outer collection.
        if (this.server != null)
            return;

        this.server = server;
        this.handlerCollection = handlerCollection;
        this.webServerManager = webServerManager;
        connectionsResource.setWebServerManager(webServerManager);

        Path webserverDir = SystemManagerImpl.get().getBaseDir().toPath().resolve("webserver");
        Path webDefaultXml = webserverDir.resolve("webdefault.xml");

        Path resourceBase = webserverDir.resolve("webapps").resolve("commissioning");
        Path webInf = resourceBase.resolve("WEB-INF");
        Path webXml = webInf.resolve("web.xml");
        Path webXmlClean = webInf.resolve("web.xml_clean");

        FileUtil.ensureFileExists(webXml.toFile(), webXmlClean.toFile());

        this.webAppContext = new WebAppContext();
        webAppContext.setDefaultsDescriptor(webDefaultXml.toString());
        webAppContext.setDescriptor(webXml.toString());
        webAppContext.setBaseResourceAsString(resourceBase.toString());
        // Parent-first class loading lets the web app use the gateway's own classes instead of
        // separate copies.
        webAppContext.setParentLoaderPriority(true);
        webAppContext.setServer(server);
        // Detailed error pages appear only when the system property allows it; otherwise the
        // Ignition error handler renders errors.
        if (!SystemProps.HTTP_EXPOSE_ERROR_DETAILS.getValue()) {
            webAppContext.setErrorHandler(new IgnitionErrorPageErrorHandler());
        }
        webAppContext.getServletHandler().setDecodeAmbiguousURIs(true);
        // Keeps logback's servlet container initializer from running inside this web app.
        webAppContext.setInitParameter("logbackDisableServletContainerInitializer", "true");

        // copy the SameSite config from the outer context
        ignitionServer.getSameSite().ifPresent(ss -> {
            // Applied only when the outer server has a SameSite setting; otherwise the session
            // handler keeps its default.
            SessionHandler sessionHandler = webAppContext.getSessionHandler();
            sessionHandler.setSameSite(ss);
        });

        IgnitionSecureRedirectHandler secureRedirectHandler = new IgnitionSecureRedirectHandler(ignitionServer);

        // add a RewriteHandler (whose contents should be empty) to the list of handlers
        // just so we can add custom response headers in commissioning pages
        RewriteHandler rewriteHandler = new RewriteHandler();
        rewriteHandler.setServer(server);
        SecurityHeader.apply(rewriteHandler);

        // Requests flow from the secure-redirect handler to the rewrite handler, which wraps the
        // web app.
        rewriteHandler.setHandler(webAppContext);

        // A Jetty Sequence offers each request to its handlers in order until one handles it, so
        // the redirect check runs before any commissioning page.
        handlers = new Handler.Sequence();
        handlers.addHandler(secureRedirectHandler);
        handlers.addHandler(rewriteHandler);

        this.handlerCollection.addHandler(handlers);
    }

    // State becomes COMMISSIONED before listeners run, so isCommissioned is already true inside
    // onComplete; clearing means a later call reaches only listeners added since.
    public void continueGatewayStartup(boolean continueStartup) {
        setState(CommissioningState.COMMISSIONED);
        for (CommissioningListener listener : listeners) {
            listener.onComplete(continueStartup);
        }
        listeners.clear();
    }

    // Removes the sequence before stopping it; any failure moves the state to ERROR and is
    // rethrown unchecked.
    public void cleanupConnectors() {
        try {
            handlerCollection.removeHandler(handlers);
            handlers.stop();
        } catch(Exception e) {
            setState(CommissioningState.ERROR);
            throw new RuntimeException("Unable to tear down the commissioning context", e);
        }
    }

    // Every transition except ERROR is logged with lowercase state names, for example "from
    // commissioning to needs_commissioning".
    private void setState(CommissioningState newState) {
        if (newState == CommissioningState.ERROR) {
            log.errorf("Commissioning Faulted! commissioning.json missing!");
        } else {
            log.infof("Commissioning State updated from %s to %s", state.name().toLowerCase(), newState.name().toLowerCase());
        }
        this.state = newState;
    }

    // getSteps sorts by this enum's declaration order, so an edition step always sorts ahead of
    // license, and finished sorts last.
    public enum StepType {
        edition,
        license,
        modules,
        activation,
        authentication,
        connections,
        finished
    }

    // toString of these constants is what gets stored under COMMISSIONED_PROP, and what resources
    // are compared against.
    public enum CommissioningState {
        COMMISSIONED,
        COMMISSIONING,
        NEEDS_COMMISSIONING,
        ERROR
    }

    // Persists NEEDS_COMMISSIONING under COMMISSIONED_PROP and writes only commissioning.json; the
    // in-memory state, the other resources' values and the init and install files are left as they
    // are.
    public void resetAdminPassword() {
        if (this.commissioningProps != null) {
            commissioningProps.setProperty(CommissioningContext.COMMISSIONED_PROP,
                    CommissioningState.NEEDS_COMMISSIONING.toString());
            CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
        } else {
            throw new RuntimeException("Unable to trigger password reset.");
        }
    }

    public interface CommissioningListener {
        void onComplete(boolean successful);
    }

    public void addListener(CommissioningListener listener) {
        listeners.add(listener);
    }

    // Only COMMISSIONED counts; COMMISSIONING, NEEDS_COMMISSIONING and ERROR all return false.
    public boolean isCommissioned() {
        return this.state.equals(CommissioningState.COMMISSIONED);
    }

    // False means either nothing is pending or an error; the state tells the two apart. The
    // HashMap copy drops resource order, so the resulting list is unordered until getSteps sorts
    // it.
    public boolean needsCommissioning() {
        this.needCommissioning = needsCommissioningInternal(new HashMap<>(getCommissioningResources()), true);
        if (this.gatewayProps == null || this.commissioningProps == null) {
            setState(CommissioningState.ERROR);
            return false;
        } else if (!this.needCommissioning.isEmpty()) {
            log.infof("Resources needing commissioning: %s", needCommissioning.stream().map(CommissioningResource::getName).
                    collect(Collectors.joining(",")));
            setState(CommissioningState.NEEDS_COMMISSIONING);
            return true;
        }
        // Assigned directly rather than through setState, so this transition writes no log line.
        state = CommissioningState.COMMISSIONED;
        return false;
    }

    // With allowStateChange false, callers can query pending resources without the state moving to
    // ERROR. firstRun is only ever set to true here, never cleared.
    List<CommissioningResource> needsCommissioningInternal(Map<String, CommissioningResource> resources, boolean allowStateChange) {
        if (!CommissioningUtils.commissioningJsonExists()) {
            firstRun = true;
        }
        if (this.gatewayProps == null || this.commissioningProps == null) {
            if (allowStateChange)
                setState(CommissioningState.ERROR);
            return Collections.emptyList();
        }

        // Each resource decides against the shared commissioning properties whether it still needs
        // setup.
        List<CommissioningResource> resourcesNeedingCommissioning = resources.values().stream()
                .filter(r -> r.needsCommissioning(commissioningProps))
                .collect(Collectors.toList());

        boolean changesDetected = false;
        // Flags a change if any resource's own values carry COMMISSIONED_PROP equal to
        // "COMMISSIONING".
        for (CommissioningResource resource : resources.values()) {
            if (resource.getValues().containsKey(CommissioningContext.COMMISSIONED_PROP) &&
                    resource.getValues().get(COMMISSIONED_PROP).toString().equals(
                            CommissioningState.COMMISSIONING.toString())) {
                changesDetected = true;
            }
        }

        // Saves only when nothing is pending and a change was flagged; for example, every resource
        // done but one holding isCommissioned=COMMISSIONING triggers save(), which writes all
        // three files.
        if (resourcesNeedingCommissioning.isEmpty() && changesDetected) {
            save();
        }
        return resourcesNeedingCommissioning;
    }

    public void setGatewayProperties(Properties gatewayProps) {
        this.gatewayProps = gatewayProps;
        connectionsResource.setGatewayProperties(gatewayProps);
    }

    public Properties getCommissioningProperties() {
        return commissioningProps;
    }

    // Writes the current commissioning properties without first collecting the resources' values,
    // unlike save().
    public void writeCommissioningProps() {
        CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
    }

    public Map<String, CommissioningResource> getCommissioningResources() {
        return commissioningResources;
    }

    // An existing name keeps its place in the ordered map; a new name goes after the entries
    // already there.
    public void setCommissioningResource(String name, CommissioningResource resource) {
        commissioningResources.put(name, resource);
    }

    public List<CommissioningResource> getNeedCommissioning() {
        return needCommissioning;
    }

    // Drops every entry with that name and keeps the rest in their current order.
    public void removeFromNeedsCommissioning(String name) {
        needCommissioning = needCommissioning.stream().filter(commissioningResource -> !commissioningResource.getName()
                .equals(name)).collect(Collectors.toList());
    }

    public ServletContext getServletContext() {
        return webAppContext.getServletContext();
    }

    // Sorts by step type, then drops resources that don't apply to the edition. A LinkedHashMap
    // keeps that order; if two resources share a name, the later type overwrites the value but the
    // first position is kept.
    public Map<String, String> getSteps() {
        Map<String, String> resources = new LinkedHashMap<>();
        getNeedCommissioning()
                .stream()
                .sorted(Comparator.comparing(CommissioningResource::getStepType))
                .filter(CommissioningResource::appliesToEdition)
                .forEach(resource -> resources.put(resource.getName(), resource.getStepType().name()));

        return resources;
    }

    // Empty when gateway.version is absent or Version.parse throws.
    public Optional<Version> getIgnitionVersion() {
        String versionString = installProps.getProperty("gateway.version");
        return Optional.ofNullable(versionString).flatMap(s -> {
            try {
                return Optional.of(Version.parse(s));
            } catch (Exception ex) {
                return Optional.empty();
            }
        });
    }

    // Defaults to 8088 only when the key is absent; a non-numeric value throws
    // NumberFormatException.
    public int getPort() {
        return Integer.parseInt(gatewayProps.getProperty("gateway.port", Integer.toString(8088)));
    }

    public int getSslPort() {
        return Integer.parseInt(gatewayProps.getProperty("gateway.sslport", Integer.toString(8043)));
    }

    public int getPublicPort() {
        // With no manager, or with public-address auto-detection on, the local port is reported as
        // the public one.
        if (webServerManager == null || webServerManager.getConfig().isAutoDetectPublicAddress()) {
            return getPort();
        }

        // Falls back to the local port when no public HTTP port is configured.
        return webServerManager.getConfig().getPublicHttpPort().orElseGet(this::getPort);
    }

    public int getPublicSslPort() {
        if (webServerManager == null || webServerManager.getConfig().isAutoDetectPublicAddress()) {
            return getSslPort();
        }

        // Same rule as getPublicPort, using the HTTPS port and falling back to getSslPort.
        return webServerManager.getConfig().getPublicHttpsPort().orElseGet(this::getSslPort);
    }

    // Returns the configured public address only when a manager exists, auto-detection is off and
    // an address is set; otherwise the argument.
    public String getPublicAddressOrElse(String address) {
        return Optional.ofNullable(webServerManager)
            .map(WebServerManager::getConfig)
            .filter(Predicate.not(WebServerConfig::isAutoDetectPublicAddress))
            .flatMap(WebServerConfig::getPublicAddress)
            .orElse(address);
    }

    public boolean getUseSsl() {
        return webServerManager.getConfig().isForceSecureRedirect();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    // Runs the checks only when environment overrides exist; a non-null message from checkPorts
    // becomes an exception.
    public void maybeCheckEnvPorts() throws Exception {
        if (connectionsResource.areEnvironmentOverridesPresent()) {
            String errorMessage = checkPorts(connectionsResource.getHttpPortEnv().getValue(),
                    connectionsResource.getHttpsPortEnv().getValue(),
                    connectionsResource.getGanPortEnv().getValue());
            if (errorMessage != null) {
                throw new Exception(errorMessage);
            }
        }
    }

    // Checks run in a fixed order: unparsable, duplicate, out of range, then in use. For example
    // "8088", "8088", "8060" parses fine but the set holds two values, so the collision message is
    // returned.
    public @Nullable String checkPorts(String httpPort, String httpsPort, String gatewayNetworkPort) {

        WebServerConfig config = webServerManager != null ? webServerManager.getConfig() : null;

        int http = parsePort(httpPort);
        int https = parsePort(httpsPort);
        int gn = parsePort(gatewayNetworkPort);

        HashSet<Integer> set = new HashSet<>();
        set.add(http);
        set.add(https);
        set.add(gn);

        // Reports the first bad value in http, https, gateway network order. Two unparsable values
        // both become -1, but this check runs before the collision check.
        if (http == -1 || https == -1 || gn == -1) {
            return String.format("A port value of '%s' is not valid.", http == -1 ? httpPort :
                    https == -1 ? httpsPort : gatewayNetworkPort);

        } if (set.size() != 3) {
            return String.format("The ports '%s', '%s', and '%s' cannot collide", httpPort, httpsPort, gn);

        } else if (http < 1 || http > 65535 || https < 1 || https > 65535 || gn < 1 || gn > 65535) {
            return "Ports must fall between 1 and 65535 (inclusive)";
        }

        List<Integer> unavailablePorts = new ArrayList<>();
        // A port equal to the one currently configured is skipped, so the port the gateway already
        // holds isn't reported as unavailable.
        if ((config == null || config.getHttpPort() != http) && !CommissioningUtils.portIsAvailable(http)) {
            unavailablePorts.add(http);
        }

        if ((config == null || config.getHttpsPort() != https) && !CommissioningUtils.portIsAvailable(https)) {
            unavailablePorts.add(https);
        }

        if ((config == null || config.getGatewayNetworkPort() != gn) && !CommissioningUtils.portIsAvailable(gn)) {
            unavailablePorts.add(gn);
        }
        // Null means every port passed; otherwise all unavailable ports are listed, for example
        // "The port(s) 8088, 8060 are unavailable".
        return unavailablePorts.isEmpty() ? null : String.format("The port(s) %s are unavailable", StringUtils.join(unavailablePorts, ", "));
    }

    // Returns -1 for any unparsable input, including null, which Integer.parseInt rejects with
    // NumberFormatException.
    private int parsePort(String port) {
        int ret;
        try {
            ret = Integer.parseInt(port);
        } catch(NumberFormatException e) {
            log.errorf("Unable to parse the port '%s' to integer.", port);
            ret = -1;
        }
        return ret;
    }

    // Reports the ports from the live web server config, not from gatewayProps.
    public JsonObject getConnectionPorts() {
        WebServerConfig config = webServerManager.getConfig();
        JsonObject parent = new JsonObject();
        parent.addProperty("httpPort", config.getHttpPort());
        parent.addProperty("httpsPort",config.getHttpsPort());
        parent.addProperty("ganPort", config.getGatewayNetworkPort());
        return parent;
    }

    // Collects resource values before writing so the file reflects them; the edition and jre-tmp
    // steps that follow only log failures, so save never throws from them.
    public void save() {
        // Write out properties of each resource to the commissioning.json in memory.
        getCommissioningResources().values().forEach(res -> res.saveProperties(commissioningProps));
        // Write out the entire commissioning.json properties file to filesystem.
        writeAllPropsToFileSystem();
        // If we changed edition during commissioning, update ignition.conf to reflect that.
        try {
            CommissioningUtils.maybeWriteEditionToConf();
        } catch (IOException e) {
            log.errorf("Could not write edition change to ignition.conf!", e);
        }

        // Create the `jre-tmp` folder if it is needed.
        try {
            CommissioningUtils.maybeCreateJreTmpFolder();
        } catch (IOException e) {
            log.errorf("Could not create 'jre-tmp' dir which may be required by edge!", e);
        }
    }

    // Writes init, install and commissioning files in that order.
    private void writeAllPropsToFileSystem() {
        CommissioningUtils.writePropsToFile(initProps, initPropsFile);
        CommissioningUtils.writePropsToFile(installProps, installPropsFile);
        CommissioningUtils.writeCommissioningProps(commissioningProps, commissioningPropsFile);
    }
}
