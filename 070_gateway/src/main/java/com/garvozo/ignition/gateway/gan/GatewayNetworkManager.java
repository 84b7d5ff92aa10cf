package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * Central manager for the gateway network.
 */
public interface GatewayNetworkManager extends CentralManager {
  /**
   * Prefix for gateway network setting keys; keys are formed by appending a setting name.
   */
  String GAN_SETUP_PROP_KEY = "gateway.network.";
  /**
   * Format pattern: %s is filled with a name before use, and the two tag paths below inherit the
   * placeholder.
   */
  String SYSTAG_ROOT = "Gateway Network/%s";
  String SYSTAG_AVAILABLE = SYSTAG_ROOT + "/IsAvailable";
  String SYSTAG_LAST_COMM = SYSTAG_ROOT + "/LastComm";
  String SERVER_EDITION = "edition";

  /*
   * Perform a very basic query to get the platform version of the specified node.
   */
  Optional<Version> getRemotePlatformVersion(ServerId serverId);

  /**
   * Matches on host, port and SSL together, so the same host and port with a different SSL flag
   * counts as a separate connection.
   */
  boolean ganConnectionExists(String host, int port, boolean ssl);

  void addGanConnection(GanSetupItem item);

  Collection<ConnectionWatcher> getAvailableConnections();

  /**
   * Get the collection of <em>incoming</em> connections.
   */
  Collection<ConnectionWatcher> getInboundConnections();

  void removeInboundConnections();

  /**
   * Get a 'connection' if it exists - this could be a connection to a downstream gateway or to any
   * intermediary gateway in the chain.
   */
  Optional<ConnectionWatcher> getConnection(RemoteSystemId key);

  void addRouteChangeListener(RouteChangeListener listener);

  void removeRouteChangeListener(RouteChangeListener listener);

  /**
   * Get the last comm time from a remote node.
   */
  Optional<Date> getLastCommTime(ServerId serverId);

  /**
   * The name says factory, but the returned type is the Metro protobuf registry.
   */
  MetroProtobufRegistry getProtobufFactory();

  BroadcastEventDispatcher getBroadcastEventDispatcher();
}
