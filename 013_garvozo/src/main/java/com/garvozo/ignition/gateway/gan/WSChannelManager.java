/*
 * Runs the gateway network's websocket channel. It reads channel settings from a singleton
 * configuration resource and turns them into a Properties set for the websocket connection
 * factory. It then registers that factory and creates one outgoing connection for each enabled
 * connection resource. When the gateway is running, a settings change schedules restartChannels
 * after a delay and notifies listeners; with a connected redundant peer, a backup takes its own
 * network down for a while and a master sends the peer a reset message. Each outgoing resource
 * gets a health check that the nested class fills with role, name, certificate, security and
 * version details. startup must run before any other instance method, because it sets the context,
 * the registry and both resource handlers.
 */
package com.garvozo.ignition.gateway.gan;

import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.AllowIncoming;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.AllowJavaSerialization;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.DataChannelQueueSize;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.DataChannelThreadPoolInitialSize;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.DataChannelThreadPoolMaxSize;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.Enabled;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.HttpClientMaxConnections;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.IncomingPingMaxMissed;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.IncomingPingRateMillis;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.IncomingPingTimeoutMillis;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.RequireSSL;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.RequireTwoWayAuth;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.SecurityPolicy;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.TempFilesMaxAgeHours;
import static com.garvozo.ignition.gateway.gan.GatewayNetworkProperties.WebsocketSessionIdleTimeout;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.Maps;
import com.garvozo.catapult.IgnitionServer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.Server;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;
import com.garvozo.metro.pki.GatewayNetworkCertificate;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

/**
 * Manages multiple websocket connections.
 */
public class WSChannelManager {

  /**
   * Delay in milliseconds that executeOnce waits before running restartChannels after a settings
   * change.
   */
  public static final int RESTART_WAIT_MILLIS = 5000;
  /**
   * Key used to register, dispatch and unregister the redundancy reset message handled by
   * ResetMsg.
   */
  public static final String RESET_MSG = "gateway-network-reset";

  /**
   * Set only by startup; nearly every other instance method dereferences it.
   */
  private IgnitionGateway context;
  private final LoggerEx logger = LoggerEx.newBuilder().build("gateway.gan.WSChannelManager");
  /**
   * Registry that startupChannel adds the websocket factory to and shutdownChannels looks it up
   * in; getFactory instead goes through the static ConnectionFactoryRegistry.get().
   */
  private ConnectionFactoryRegistry registry;

  /**
   * Live outgoing connections keyed by resource name. loadConnection adds entries,
   * destroyConnection removes them and shutdownChannels clears the map; disabled resources never
   * get an entry.
   */
  private final Map<String, Connection> ourConnectionsByName = Maps.newConcurrentMap();
  /**
   * Channel properties last built by restartChannels; null until the first restart. startupChannel
   * hands them to the factory, and loadConnection uses them as defaults for each connection.
   */
  private Properties properties;
  /**
   * Set true at the start of startupChannel and false by shutdownChannels or by a failed startup;
   * shutdownChannels does its connection teardown only while this is true.
   */
  private boolean running = false;
  /**
   * Value of the Enabled setting as of the last restartChannels, not the live resource value.
   */
  private boolean enabled = false;
  /**
   * Exception from the last failed startupChannel; reset to null when a later startup succeeds.
   */
  private Exception faultReason = null;
  /**
   * Notified only when a removed outgoing resource still had a live connection; cleared by
   * shutdown.
   */
  private @Nullable ConnectionRemovedListener connectionRemovedListener;

  private SingletonResourceHandler<WSChannelSettingsResource> channelSettingsResourceHandler;
  /**
   * Copy-on-write list, so listeners can be added or removed while the settings callback iterates
   * over it.
   */
  private final List<WSChannelManagerListener> propListeners = new CopyOnWriteArrayList<>();

  /**
   * File name of the persisted UUID inside the gateway-network folder of the platform config local
   * dir.
   */
  private static final String UUID_FILE = "uuid.txt";

  /**
   * Handler whose add, update and remove callbacks load or destroy outgoing connections.
   */
  private NamedResourceHandler<WSConnectionSettingsResource> outgoingConnectionsHandler;

  /**
   * Runs on this node when the peer dispatches RESET_MSG, and does what a backup does to itself:
   * marks the network down for the startup join wait time. The reply is always "success".
   */
  private record ResetMsg(RedundancyManagerImpl mgr) implements RedundancyMessageHandler<Void> {
    @Override
    public String handle(RedundancyMessage<Void> msg) {
      mgr.setNetworkTemporarilyDown(mgr.getSettings().getStartupJoinWaitTime());
      return "success";
    }
  }

  /**
   * Reflects the setting applied at the last restartChannels; a pending delayed restart has not
   * updated it yet.
   */
  public boolean isEnabled() {
    return enabled;
  }

  public void setConnectionRemovedListener(ConnectionRemovedListener listener) {
    this.connectionRemovedListener = listener;
  }

  public boolean isRunning() {
    return running;
  }

  public Exception getFaultReason() {
    return faultReason;
  }

  /**
   * Builds both resource handlers, installs servlets, starts the handlers and pushes initSettings
   * when they differ. It then registers the reset message handler.
   */
  public void startup(IgnitionGateway context, ConnectionFactoryRegistry registry, WSChannelSettingsResource initSettings) {
    this.context = context;
    this.registry = registry;

    channelSettingsResourceHandler =
        SingletonResourceHandler.newBuilder(WSChannelSettingsResource.META)
            .configurationManager(context.getConfigurationManager())
            .onChange(
                s -> {
                  // Changes that arrive while the gateway is in any other state are ignored
                  // entirely: no peer handling, no restart and no listener call.
                  if (this.context.getState() == ContextState.RUNNING) {
                    RedundancyManagerImpl mgr =
                        (RedundancyManagerImpl) context.getRedundancyManager();
                    boolean gatewayNetworkEnabled = (boolean) s.getPropertyValue(Enabled);
                    boolean isRedundancyEnabled = mgr.isRedundancyEnabled();
                    // The peer counts as connected only when redundancy is enabled, so with
                    // redundancy off neither peer branch below runs.
                    boolean redundantPeerConnected =
                        isRedundancyEnabled && mgr.getPeerConnectionStatus().isConnected();
                    boolean isBackup = isRedundancyEnabled && !mgr.isMaster();

                    // With a connected redundant peer, a backup takes its network down for a while,
                    // while a master tells the peer to do so.
                    if (gatewayNetworkEnabled && (redundantPeerConnected)) {
                      if (isBackup) {
                        mgr.setNetworkTemporarilyDown(
                            mgr.getSettings().getStartupJoinWaitTime());
                      } else {
                        dispatchRedundantResetMsg();
                        logger.debug("Dispatched redundant reset msg");
                      }
                    }

                    // perform a restart on all channels
                    context.getExecutionManager().executeOnce(this::restartChannels, RESTART_WAIT_MILLIS);

                    // Listeners are called right away with the new resource, before the delayed
                    // restart has run, so enabled and properties still hold the old values at this
                    // point.
                    propListeners.forEach(l -> l.onWSChannelPropertiesChanged(s));
                  }
                })
            .build();

    // Resource names are matched case-insensitively, and every resource passes the filter.
    outgoingConnectionsHandler =
        NamedResourceHandler.newBuilder(WSConnectionSettingsResource.META)
            .caseSensitive(false)
            .configurationManager(context.getConfigurationManager())
            .filter(r -> true)
            .onResourceAdded(resource -> loadConnection(resource, false))
            .onResourceUpdated(resource -> loadConnection(resource.newResource(), false))
            .onResourceRemoved(
                resource -> {
                  // A resource that had no live connection, for example a disabled one, yields
                  // null here, so the removal listener is not called for it.
                  RemoteSystemId remoteSystemId = destroyConnection(resource.name(), "Outgoing connection deleted");
                  if (remoteSystemId != null && connectionRemovedListener != null) {
                    connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Outgoing);
                  }
                })
            .build();

    // Picks required or dummy servlets from the Enabled setting and reinstalls them.
    resetServlets(); // Install servlets for any inbound connections
    channelSettingsResourceHandler.startup();

    outgoingConnectionsHandler.startup();

    // set the gan properties from the init file if provided
    if (initSettings != null
        && !initSettings
            .getProperties()
            .equals(channelSettingsResourceHandler.getResource().getProperties())) {
      // join waits for the push to finish. The push only happens when the init properties differ
      // from the stored ones, so re-applying the same init file leaves the configuration
      // untouched.
      try {
        channelSettingsResourceHandler.updateResource(initSettings).join();
      } catch (PushException e) {
        logger.error("Error setting Gateway Network settings from init.properties file", e);
      }
    }

    // Registers the handler under RESET_MSG; shutdown removes it by the same key.
    context.getRedundancyManager()
        .addMessageHandler(
            RESET_MSG, new ResetMsg((RedundancyManagerImpl) context.getRedundancyManager()));
  }

  /**
   * Keeps the local system id derived from the system name and redundancy role.
   */
  public void restartChannels() {
    restartChannels(Optional.empty());
  }

  /**
   * Runs in this order: security warnings, then the new enabled flag and server properties, then
   * servlet removal, then channel shutdown and/or startup. After that it drops inbound connections
   * and reinstalls the servlets.
   */
  public void restartChannels(Optional<ServerId> newSystemId) {
    WSChannelSettingsResource settings = getSettings();

    // Warns only when the value is explicitly false; Boolean.FALSE.equals never unboxes, so a null
    // value produces no warning.
    if (Boolean.FALSE.equals(settings.getPropertyValue(RequireSSL))) {
      logger.warn(
          "Require SSL setting is disabled, rendering Gateway Network connections insecure. It is strongly "
              + "recommended to enable this setting to secure the connections.");
    }

    if (Boolean.FALSE.equals(settings.getPropertyValue(RequireTwoWayAuth))) {
      logger.warn(
          "Require Two-Way Auth setting is disabled, rendering Gateway Network connections insecure. It is "
              + "strongly recommended to enable this setting to secure the connections.");
    }

    boolean allowJavaSerialization = (boolean) settings.getPropertyValue(AllowJavaSerialization);
    if (allowJavaSerialization) {
      logger.warn(
          "Allow Java Serialization setting is enabled, which opens this system to potential security vulnerabilities. It is strongly "
              + "recommended to disable this setting after ensuring that existing connections do not use Java serialization.");
    }

    // Captured before enabled is overwritten; it decides whether a running channel must be shut
    // down before the new startup.
    boolean wasEnabled = this.enabled;
    this.enabled = (boolean) settings.getPropertyValue(Enabled);

    String localAddress = context.getRedundancyManager().getLocalAddress();

    boolean useSsl = (boolean) settings.getPropertyValue(RequireSSL);

    Properties serverProps = new Properties();
    ServerId.Role role;

    // Independent maps to Unspecified, Master and Backup map to themselves, and any other value
    // throws IncompatibleClassChangeError.
    switch(context.getRedundancyManager().getSettings().getNodeRole()) {
      case Independent: role = ServerId.Role.Unspecified; break;
      case Master: role = ServerId.Role.Master; break;
      case Backup: role = ServerId.Role.Backup; break;
      default: throw new IncompatibleClassChangeError();
    }

    String localSystemId;
    // use the given system id if there is one
    if (newSystemId.isPresent()) {
      // The id is lowercased in both branches, so factories always see the lowercase form.
      localSystemId = newSystemId.get().toDescriptiveString().toLowerCase();
      // if we have an update to the server ID, update any currently running factories
      var factories = ConnectionFactoryRegistry.get().getFactories();
      for (ConnectionFactory factory : factories) {
        // Only WebSocketFactory instances in the global registry are updated. Each gets the new id
        // in place without re-registration, and only when its current id differs.
        if (factory instanceof WebSocketFactory wsFactory) {
          var currentLocalId = wsFactory.getLocalSystemId();

          // update local system ID on factory if it changed
          if (!currentLocalId.equals(localSystemId)) {
            wsFactory.updateLocalSystemId(localSystemId);
          }
        }
      }
    } else {
      // Without a given id, the id comes from the configured system name plus the role mapped
      // above.
      var theServerId = new ServerId(context.getSystemPropertiesManager().getSystemName(), role);

      localSystemId = theServerId.toDescriptiveString().toLowerCase();
    }

    serverProps.setProperty("local.system.id", localSystemId);
    // Reads or creates the persisted UUID, so the value stays stable across restarts once it has
    // been written.
    serverProps.setProperty("localUUID", loadUuid());
    serverProps.setProperty("webserver.host", localAddress);

    // The serialization flag and the ports are stored as strings because Properties values read
    // through getProperty must be strings.
    serverProps.setProperty("allowJavaSerialization", TypeUtilities.toString(allowJavaSerialization));

    serverProps.setProperty(
        "webserver.http.port", TypeUtilities.toString(context.getWebResourceManager().getHttpPort()));
    serverProps.setProperty(
        "webserver.https.port", TypeUtilities.toString(context.getWebResourceManager().getMetroSslPort()));
    serverProps.setProperty("webserver.use.ssl", useSsl ? "true" : "false");
    serverProps.setProperty("webserver.app.path", "/system");
    // The factory is told to use an external webserver; the servlet context put below is where its
    // servlets live.
    serverProps.setProperty("use.external.webserver", "true");


    // put rather than setProperty, because the servlet context is an object, not a string.
    serverProps.put("external.servlet.context", context.getWebResourceManager().getServletContext());
    serverProps.put(
        "websocket.session.idle.timeout",
        Integer.toString((int) settings.getPropertyValue(WebsocketSessionIdleTimeout)));
    serverProps.put(
        "tempFileMaxAgeHours",
        Integer.toString((int) settings.getPropertyValue(TempFilesMaxAgeHours)));

    serverProps.put("platformVersion", BundleUtil.get().getPlatformVersion().toParseableString());

    serverProps.put(
        "ping.rate.millis",
        Integer.toString((int) settings.getPropertyValue(IncomingPingRateMillis)));
    serverProps.put(
        "ping.timeout.millis",
        Integer.toString((int) settings.getPropertyValue(IncomingPingTimeoutMillis)));
    serverProps.put(
        "ping.max.missed", Integer.toString((int) settings.getPropertyValue(IncomingPingMaxMissed)));

    serverProps.put(
        "dataChannelQueueSize",
        Integer.toString((int) settings.getPropertyValue(DataChannelQueueSize)));
    serverProps.put(
        "dataChannelThreadPoolInitialSize",
        Integer.toString((int) settings.getPropertyValue(DataChannelThreadPoolInitialSize)));
    serverProps.put(
        "dataChannelThreadPoolMaxSize",
        Integer.toString((int) settings.getPropertyValue(DataChannelThreadPoolMaxSize)));

    serverProps.put(
        "httpClientMaxConnections",
        Integer.toString((int) settings.getPropertyValue(HttpClientMaxConnections)));

    // Keystore and two-way auth properties are added only when the keystore file exists; otherwise
    // none of these keys are set.
    File sslFile = IgnitionServer.getMetroKeystorePath().toFile();
    if (sslFile.exists()) {
      serverProps.setProperty("webserver.ssl.keystore.path", sslFile.getAbsolutePath());

      String metroKeystorePW = SystemProps.METRO_KEYSTORE_PASSWORD.getValue();
      serverProps.setProperty("webserver.ssl.keystore.password", metroKeystorePW);

      serverProps.setProperty(
          "webserver.ssl.keystore.cert.alias",
          context.getWebResourceManager().getMetroKeystoreAlias());

      serverProps.setProperty(
          "ssl.require.two.way.auth",
          Boolean.toString((boolean) settings.getPropertyValue(RequireTwoWayAuth)));
    }

    // stop/restart our servlet(s)
    resetServlets();
    // Computed once here, so the same list that is removed now is reinstalled at the end.
    List<ServletInstallExternal> servlets = getServletsToInstall();

    // Uninstall the servlets while the channels are restarted
    for (var servlet : servlets) {
      context.getWebResourceManager().removeServlet(servlet.getName());
    }
    // Replaced before startupChannel, which reads this object and adds the metric registry hook to
    // it.
    properties = serverProps;

    // With enabled true and wasEnabled false, only startupChannel runs. With both true, the
    // channel is shut down with doRestart=true and then started. With enabled false,
    // shutdownChannels(false) runs, and it does nothing to connections unless running is true.
    if (enabled) {
      // shut down first if already running, then start up
      if (wasEnabled) {
        shutdownChannels(true);
      }
      startupChannel();
    } else {
      // shut things down
      shutdownChannels(false);
    }

    // Drop any existing incoming connections, since the settings may have changed
    context.getGatewayNetworkManager().removeInboundConnections();

    // (re)install our servlet(s)
    for (var servlet : servlets) {
      // Runs even if startup failed, so the servlet names are registered again in every case.
      context
          .getWebResourceManager()
          .addServlet(servlet.getName(), servlet.getServletClass());
    }

    // Enabled is read again from the live settings, while running shows the result of this
    // restart.
    logger.debugf(
        "Gateway network channel manager settings modified. Enabled: %s, Running: %s",
        settings.getPropertyValue(Enabled), running);
  }

  public void addWSChannelSettingsListener(WSChannelManagerListener listener) {
    this.propListeners.add(listener);
  }

  public void removeWSChannelSettingsListener(WSChannelManagerListener listener) {
    this.propListeners.remove(listener);
  }

  // Load or create a UUID for the websocket connection
  private String loadUuid() {
    // Stays null if both the read and the creation fail, and null is then returned.
    String uuid = null;
    // Same path that getLocalGanUuid reads: <platform config local dir>/gateway-network/uuid.txt.
    Path uuidFile =
        context.getSystemManager().getPlatformConfigLocalDir().resolve("gateway-network").resolve(UUID_FILE);
    try {
      // A failure is only logged; the write further down will then most likely fail as well.
      Files.createDirectories(uuidFile.getParent());
    } catch (IOException e) {
      logger.errorf("Failed to create parent directories for gateway network UUID file: %s", uuidFile.toAbsolutePath(), e);
    }

    // Legacy location: a .uuid file in the data dir.
    Path oldUuidFile = context.getSystemManager().getDataDir().toPath().resolve(".uuid");
    // migrate the UUID file from its old location, unless one already exists in the new location
    try {
      // The copy happens only when the new file is absent, and the old file is deleted either way.
      // So when both files exist the new one wins, and the old one is removed without being
      // copied.
      if (Files.exists(oldUuidFile) && !Files.exists(uuidFile)) {
        Files.copy(oldUuidFile, uuidFile);
      }
      Files.deleteIfExists(oldUuidFile);
    } catch (IOException e) {
      logger.errorf("Failed to migrate existing gateway network UUID file: %s -> %s ", oldUuidFile.toAbsolutePath(), uuidFile.toAbsolutePath(), e);
    }

    try {
      // Read errors are logged and treated as a missing file, so a fresh UUID is generated and
      // overwrites the unreadable file.
      uuid = getLocalGanUuid();
    } catch (Exception e) {
      logger.error("Exception when looking up local metro UUID", e);
    }
    if (uuid == null) {
      UUID newId;
      newId = UUID.randomUUID();
      // If opening the writer fails, uuid stays null. If writing fails after uuid has been
      // assigned, the new id is returned but not persisted, so the next call generates a different
      // one.
      try (FileWriter writer = new FileWriter(uuidFile.toFile(), StandardCharsets.UTF_8)) {
        uuid = newId.toString();
        writer.write(uuid);
        writer.flush();
      } catch (IOException e) {
        logger.error("New metro UUID could not be written to file", e);
      }
    }
    return uuid;
  }

  protected void startupChannel() {
    try {
      // Set first, so that on failure the call to shutdownChannels(false) in the catch block sees
      // running true and tears down whatever was started.
      running = true;
      // Stored in the shared properties object, so loadConnection also copies the hook into each
      // connection's defaults.
      properties.put("metricRegistryHook", context.getMetricRegistry());
      // The same factory id string is used by shutdownChannels, loadConnection and
      // destroyConnection to find this factory.
      registry.addFactory("com.ia.websocket.factory", WebSocketFactory.class, properties);

      // Errors for individual connections are caught and logged inside loadConnection, so they
      // never set faultReason.
      loadAllConnections();

      faultReason = null;

      // Read only for the log message.
      int gzipThreshold = com.garvozo.metro.SystemProps.PROTOBUF_GZIP_THRESHOLD.getValue();
      logger.infof("Gateway network channel manager started successfully. Protobuf gzip compression threshold set to %d bytes", gzipThreshold);
    } catch (Exception e) {
      logger.error("Error starting GAN channel manager.", e);

      shutdownChannels(false);
      // The catch block leaves running false and records the cause for getFaultReason.
      running = false;
      faultReason = e;
    }
  }

  public void shutdownChannels(boolean doRestart) {
    String reason =
        doRestart
            ? "Restarting GAN channel manager for settings change"
            : "Shutting down GAN channel manager";

    RedundancyManagerImpl mgr = (RedundancyManagerImpl) context.getRedundancyManager();
    // With doRestart true and this node not master, the network is marked temporarily down, even
    // when the channel was not running.
    if (doRestart && !mgr.isMaster()) {
      mgr.
          setNetworkTemporarilyDown(mgr.getSettings().getStartupJoinWaitTime());
    }

    // When not running, the connection and factory teardown is skipped, so repeated calls are
    // harmless.
    if (running) {
      logger.infof(reason);
      running = false;

      try {
        // Each connection is told whether this is a restart and why. If any shutdown throws, clear
        // is skipped and the remaining entries stay in the map.
        ourConnectionsByName.values().forEach(c -> c.shutdown(doRestart, reason));
        ourConnectionsByName.clear();
        logger.debug("Connections in channel manager shut down.");
      } catch (Exception e) {
        logger.error("Error shutting down existing connections.", e);
      }

      try {
        ConnectionFactory f =
            registry.getFactory("com.ia.websocket.factory");
        // The factory is deinitialized only when the registry has one under that id.
        if (f != null) {
          f.deInitialize();
        }

      } catch (Exception e) {
        logger.error("Error deinitializing connection factory", e);
      }
    }
  }

  // The required servlets if the gateway network is enabled, otherwise the dummy servlets
  private List<ServletInstallExternal> getServletsToInstall() {
    List<ServletInstallExternal> servlets;
    WSChannelSettingsResource settings = getSettings();
    // A null or false Enabled value selects the dummy servlets.
    if (Boolean.TRUE.equals(settings.getPropertyValue(Enabled))) {
      servlets = WebSocketFactory.getRequiredServletsExternal();
    } else {
      servlets = WebSocketFactory.getDummyServletsExternal();
    }
    return servlets;
  }

  /**
   * Stops both handlers, removes servlets, drops the removal listener and unregisters the reset
   * handler; connections are left to shutdownChannels.
   */
  public void shutdown() {
    channelSettingsResourceHandler.shutdown();
    outgoingConnectionsHandler.shutdown();

    // Only names in the required list are removed, whichever set was installed.
    List<ServletInstallExternal> servlets = WebSocketFactory.getRequiredServletsExternal();
    for (var servlet : servlets) {
      context.getWebResourceManager().removeServlet(servlet.getName());
    }
    connectionRemovedListener = null;
    context.getRedundancyManager().removeMessageHandler(RESET_MSG);
  }

  // Reinstall the servlets depending on whether the gateway network is enabled
  private void resetServlets() {
    List<ServletInstallExternal> servlets;
    WSChannelSettingsResource settings = getSettings();
    // A null or false Enabled value selects the dummy servlets, as in getServletsToInstall.
    if (Boolean.TRUE.equals(settings.getPropertyValue(Enabled))) {
      servlets = WebSocketFactory.getRequiredServletsExternal();
    } else {
      servlets = WebSocketFactory.getDummyServletsExternal();
    }
    // uninstall all of the servlets...
    for (var servlet : servlets) {
      // Every listed servlet is removed before any is added, so each add replaces the registration
      // under the same name.
      context.getWebResourceManager().removeServlet(servlet.getName());
    }
    // and (re)install the servlets from scratch
    for (var servlet : servlets) {
      context.getWebResourceManager().addServlet(servlet.getName(), servlet.getServletClass());
    }
  }

  protected ConnectionFactory getFactory(String factoryId) {
    // Uses the global registry singleton rather than the registry field set in startup.
    return ConnectionFactoryRegistry.get().getFactory(factoryId);
  }

  // The current channel settings resource
  WSChannelSettingsResource getSettings() {
    return channelSettingsResourceHandler.getResource();
  }

  public NamedResourceHandler<WSConnectionSettingsResource> getOutgoingConnectionsHandler() {
    return outgoingConnectionsHandler;
  }

  /**
   * Null until restartChannels has run once.
   */
  public Properties getProperties() {
    return properties;
  }

  protected void loadAllConnections() {
    List<DecodedResource<WSConnectionSettingsResource>> connections =
        outgoingConnectionsHandler.getResources();
    // Each load first destroys any connection of the same name, so calling this again replaces
    // connections rather than adding duplicates.
    connections.forEach(connection -> loadConnection(connection, false));
  }

  protected void loadConnection(DecodedResource<WSConnectionSettingsResource> resource, boolean manualReset) {
    // manualReset only changes the reason text passed on to the shutdown.
    String reason = manualReset ? "Connection manually reset" : "Connection added or modified";

    WSConnectionSettingsResource conn = resource.config();
    try {
      // deinit and remove the client if it is already running
      destroyConnection(resource.name(), reason);

      boolean isEnabled = resource.enabled();
      Connection c = null;
      logger.debugf("Connection '%s' modified. Enabled: %s", conn.getName(), isEnabled);
      if (isEnabled) {
        ConnectionFactory f = getFactory("com.ia.websocket.factory");
        if (f == null) {
          // The message names the resource's factory id, although the lookup always uses the fixed
          // websocket factory id.
          throw new IllegalArgumentException("Unknown connection factory '" + conn.getFactoryId() + "'");
        }

        // Connection properties, with the channel properties filling in anything not set
        Properties connProps = new Properties();
        connProps.putAll(conn.getConnectProperties());
        String description = resource.description() != null ? resource.description() : "";
        // Set after the connect properties, so it overrides any outgoing.descr among them; a null
        // description becomes an empty string.
        connProps.put("outgoing.descr", description);

        // Channel values only fill keys the connection lacks. For example, if the connection sets
        // ping.rate.millis it keeps its own value, and otherwise it takes the channel's.
        getProperties().forEach((k, v) -> {
          if (!connProps.containsKey(k)) {
            connProps.put(k, v);
          }
        });

        // Set last, so outbound is always "true" whatever the other sources hold.
        connProps.put("outbound", "true");

        c = f.createConnection(connProps);
        // Disabled resources get no map entry; their health check below is built with a null id
        // and reports "Disabled".
        ourConnectionsByName.put(resource.name(), c);
      }

      // Create a health check (and underlying metric) to match connection status for this gateway
      context
          .getHealthCheckRegistry()
          .register(
              getMetricName(resource.name()),
              new ConnectionStatusHealthcheck(
                  c != null ? c.getId() : null, context
                  .getGatewayNetworkManager()));

    } catch (Exception e) {
      // On any failure the connection and its health check may both be missing; the error is
      // logged and not rethrown.
      logger.error(String.format("Error loading connection '%s'", conn.getName()), e);
    }
  }

  private static String getMetricName(String name) {
    // For example, the name "east" gives "gateway-network-outgoing.east.status".
    return String.format("%s.%s.status", "gateway-network-outgoing", name);
  }

  /**
   * Returns the id of the connection removed from the map, or null when none was stored under the
   * name.
   */
  protected @Nullable RemoteSystemId destroyConnection(String name, String reason) {

    Connection conn = ourConnectionsByName.remove(name);
    RemoteSystemId ignoredId = null;
    ConnectionFactory ourFactory = null;
    if (conn != null) {
      String factoryId = "com.ia.websocket.factory";
      ourFactory = getFactory(factoryId);
      ignoredId = conn.getId();
    }
    // If the factory cannot be found, the connection is removed from the map without being shut
    // down.
    if (conn != null && ourFactory != null) {
      logger.debugf("Shutting down connection '%s'/%s", conn.getId(), name);
      // If this connection is actually a channel managed by a Connection Factory,
      // then we should destroy it, otherwise we should just shutdown
      if (((WebSocketFactory) ourFactory).getOutgoingConnection(conn.getId()).isPresent()) {
        ourFactory.destroyConnection(conn.getId(), reason);
      } else {
        conn.shutdown(false, reason);
      }
    }
    // Runs even when nothing was stored, which removes the health check of a disabled resource
    // too.
    context.getHealthCheckRegistry().unregister(getMetricName(name));
    return ignoredId;
  }

  public Optional<Connection> getConnection(RemoteSystemId id) {
    // Matches on system name only and returns the first match in map iteration order; other fields
    // of the id are not compared.
    return ourConnectionsByName.values()
        .stream()
        .filter(connection -> connection.getId().getSystemName().equals(id.getSystemName()))
        .findFirst();
  }

  /**
   * Tells the redundant peer to reset its gateway network.
   */
  private void dispatchRedundantResetMsg() {
    // Failures are only logged, so the settings callback still goes on to schedule the restart.
    try {
      // one shot signal to the redundant node, no payload needed
      context.getRedundancyManager().dispatchOneShotMsg(RESET_MSG, new RedundancyMessage<Void>(null));
    } catch (Exception e) {
      logger.error("Could not dispatch gateway network message to redundant peer", e);
    }
  }

  /**
   * Static, and it locates the file through SystemManagerImpl.get(). It returns the whole file
   * content as read, returns null when the file does not exist, and wraps read failures in a
   * checked Exception.
   */
  public static String getLocalGanUuid() throws Exception {
    String uuid = null;
    File uuidFile =
        SystemManagerImpl.get()
            .getPlatformConfigLocalDir()
            .resolve("gateway-network")
            .resolve(UUID_FILE)
            .toFile();
    if (uuidFile.exists()) {
      FileReader reader = null;
      try {
        reader = new FileReader(uuidFile, StandardCharsets.UTF_8);
        uuid = IOUtils.toString(reader);
      } catch (IOException e) {
        throw new Exception("Metro UUID could not be read from " + uuidFile.getPath(), e);
      } finally {
        // closeQuietly tolerates a null reader, which occurs when opening the file failed.
        IOUtils.closeQuietly(reader);
      }
    }

    return uuid;
  }

  /**
   * Health check for one outgoing gateway connection; it looks up the live connection watcher by
   * remote id each time it runs.
   */
  public static class ConnectionStatusHealthcheck extends HealthCheck {

    private final RemoteSystemId remoteId;
    private final GatewayNetworkManager mgr;
    /**
     * Cached after the first successful lookup and never cleared, so later checks keep using the
     * last watcher found even after the manager stops returning it.
     */
    private ConnectionWatcher connection = null;
    /**
     * Fixed at construction; the two-argument constructor used by loadConnection leaves it null.
     */
    private final @Nullable String securityStatus;
    private static final String ROLE = "redundancyRole";
    private static final String NAME = "gatewayName";
    private static final String CERTIFICATE = "certificate";
    private static final String STATUS = "securityStatus";
    private static final String VERSION = "remoteVersion";
    private static final String SERIALIZER = "serializer";
    /**
     * Placeholder shown for any detail that cannot be determined.
     */
    private static final String UNKNOWN = ConnectionEvent.ConnectStatus.Unknown.toString();

    ConnectionStatusHealthcheck(RemoteSystemId remoteId, GatewayNetworkManager mgr) {
      this(remoteId, mgr, null);
    }

    ConnectionStatusHealthcheck(
        RemoteSystemId remoteId, GatewayNetworkManager mgr, @Nullable String securityStatus) {
      this.remoteId = remoteId;
      this.mgr = mgr;
      this.securityStatus = securityStatus;
    }

    @Override
    protected Result check() {
      ResultBuilder builder = Result.builder();
      String redundancyRole = UNKNOWN;
      String gatewayName = UNKNOWN;
      String certificate = UNKNOWN;
      String version = UNKNOWN;
      // A null id, as given for disabled resources, skips the lookup and produces the "Disabled"
      // message.
      if (remoteId != null) {
        mgr.getConnection(remoteId)
            .ifPresent(connectionWatcher -> connection = connectionWatcher);
      }

      // Without a connection the result is healthy, with every detail set to Unknown except the
      // security status, which keeps the constructor value.
      if (connection == null) {
        return builder
            .withDetail(ROLE, redundancyRole)
            .withDetail(NAME, gatewayName)
            .withDetail(CERTIFICATE, certificate)
            .withDetail(STATUS, securityStatus)
            .withDetail(VERSION, version)
            .withDetail(SERIALIZER, UNKNOWN)
            .withMessage(remoteId == null ? "Disabled" : UNKNOWN)
            .healthy()
            .build();

      } else {
        // Each helper overwrites its own copy of the default and records the detail. Only
        // addRedundantRole sets health: healthy unless the status is Faulted.
        addRedundantRole(builder, redundancyRole);
        addGatewayName(builder, gatewayName);
        addCertificate(builder, certificate);
        addSecurityStatus(builder, securityStatus);
        addRemoteVersion(builder, version);
        builder.withDetail(SERIALIZER, connection.getSerializer());

        builder.withMessage(connection.getStatus().toString());

        return builder.build();
      }
    }

    private void addRedundantRole(ResultBuilder builder, String role) {
      // For a non-faulted connection, the watcher is looked up again by the connection's id, and
      // the role comes from its remote server address. Unspecified is shown as "Independent".
      if (!ConnectionEvent.ConnectStatus.Faulted.equals(connection.getStatus())) {
        Optional<ConnectionWatcher> watcher = mgr.getConnection(connection.getId());
        if (watcher.isPresent()) {
          if (watcher.get().getRemoteServerAddress() != null) {
            role = watcher.get().getRemoteServerAddress().getRole().toString();
            if (ServerId.Role.Unspecified.toString().equals(role)) {
              role = "Independent";
            }
          }
        }
        builder.healthy();

      } else {
        // A faulted connection is unhealthy and keeps the Unknown role; its last error is attached
        // when one exists.
        builder.unhealthy();
        // only add the last error if there is one
        if (connection.getLastError().isPresent()) {
          builder.withDetail("lastError", connection.getLastError().orElse(null));
        }
      }

      builder.withDetail(ROLE, role);
    }

    private void addGatewayName(ResultBuilder builder, String gatewayName) {
      // Faulted connections report the Unknown name instead of the system name.
      if (!ConnectionEvent.ConnectStatus.Faulted.equals(connection.getStatus())) {
        gatewayName = connection.getId().getSystemName();
      }
      builder.withDetail(NAME, gatewayName);
    }

    private void addSecurityStatus(ResultBuilder builder, @Nullable String securityStatus) {
      // Only incoming connections get a computed status; all others keep the constructor value.
      // This path casts the manager to GatewayNetworkManagerImpl.
      if (Connection.Direction.Incoming.equals(connection.getDirection())) {
        WSChannelManager wsChannelMgr = ((GatewayNetworkManagerImpl) mgr).getChannelMgr();
        WSChannelSettingsResource settings = wsChannelMgr.getSettings();

        ConnectionSecurityPolicy policy =
            settings.getPropertyValue(SecurityPolicy);

        // if incoming allowed security policy overrides the rest of this
        if (Boolean.FALSE.equals(settings.getPropertyValue(AllowIncoming))) {
          securityStatus = "No Incoming Allowed";

        } else {
          // otherwise we have incoming allowed and therefore follow the incoming security policy
          if (ConnectionSecurityPolicy.Unrestricted.equals(policy)) {
            securityStatus = "Unrestricted";
          } else if (ConnectionSecurityPolicy.SpecifiedList.equals(policy)) {
            // allowed only if the connection has been approved
            if (IncomingConnectionResource.SecurityStatus.Approved.toString().equals(securityStatus)) {
              securityStatus = "Allowed, On Whitelist";
            } else {
              securityStatus = "Denied, Not On Whitelist";
            }
          }
        }
      }

      builder.withDetail(STATUS, securityStatus);
    }

    private void addCertificate(ResultBuilder builder, String certificate) {
      // Raw cast of the optional chain. When a chain is present it must be non-empty, because the
      // first element is read.
      List<X509Certificate> certChain = (List) connection.getCertificateChain().orElse(null);
      if (certChain != null) {

        X509Certificate cert = certChain.get(0);
        // For example, a CN of "gw1" and serial 12345 give "gw1 [12345]"; a missing CN gives
        // "Unknown [12345]".
        String serial = String.format(" [%s]", cert.getSerialNumber());

        String nameFld = GatewayNetworkCertificate.getSubjectNameAttribute(cert, "CN").orElse(UNKNOWN);
        certificate = nameFld + serial;
      }

      builder.withDetail(CERTIFICATE, certificate);
    }

    private void addRemoteVersion(ResultBuilder builder, String version) {
      // The version is filled only while the connection is Running and the remote server is known
      // and publishes a platformVersion meta property. That value is parsed and reduced to its
      // basic string.
      if (ConnectionEvent.ConnectStatus.Running.equals(connection.getStatus())) {
        Server s = null;
        if (connection.getRemoteServerAddress() != null) {
          s = (Server) mgr.getServerIfKnown(connection.getRemoteServerAddress());
        }
        if (s != null) {
          Optional<String> v = s.getServerMetaProp("platformVersion");
          if (v.isPresent()) {
            version = Version.parse(v.get()).getBasicString();
          }
        }
      }

      builder.withDetail(VERSION, version);
    }
  }
}
