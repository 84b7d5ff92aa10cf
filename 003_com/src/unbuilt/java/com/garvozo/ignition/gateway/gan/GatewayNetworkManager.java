/*
 * Defines the contract for managing gateway network connections, together with shared constants: a
 * prefix for indexed setup property keys and format strings for system tag paths. Connections are
 * returned as ConnectionWatcher objects, either one at a time by remote system id or as
 * collections of available and inbound ones. Lookups that may find nothing, such as a connection
 * or a last communication time, return an Optional.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * The GatewayNetworkManager allows us to add gateway network connections, look up available and
 * inbound connections, and register route change listeners.
 */
public interface GatewayNetworkManager extends CentralManager {

    /**
     * Prefix for indexed setup properties; WSConnectionSettings.getAllProperties appends an index
     * and a name, giving keys such as gateway.network.0.Host.
     */
    public static final String GAN_SETUP_PROP_KEY = "gateway.network.";

    /**
     * Each format string takes one %s argument, so String.format(SYSTAG_AVAILABLE, "gw1") gives
     * Gateway Network/gw1/IsAvailable.
     */
    public static final String SYSTAG_ROOT = "Gateway Network/%s";
    public static final String SYSTAG_AVAILABLE = SYSTAG_ROOT + "/IsAvailable";
    public static final String SYSTAG_LAST_COMM = SYSTAG_ROOT + "/LastComm";

    public boolean ganConnectionExists(String host, int port, boolean ssl);

    public void addGanConnection(GanSetupItem ganSetup);

    public Collection<ConnectionWatcher> getAvailableConnections();

    public Collection<ConnectionWatcher> getInboundConnections();

    public void removeInboundConnections();

    public GanSetupItem fromWSSettingsRecord(long id) throws Exception;

    public ServerId getServerNameForConnection(Long ganId);

    public Optional<ConnectionWatcher> getConnection(RemoteSystemId serverName);

    public void addRouteChangeListener(RouteChangeListener listener);

    public void removeRouteChangeListener(RouteChangeListener listener);

    public Optional<Date> getLastCommTime(ServerId name);
}
