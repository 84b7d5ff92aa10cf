/*
 * Keeps one websocket connection to the peer gateway named in the redundancy settings and tracks
 * which server that connection reaches. initialize turns the settings into connection properties,
 * creates the connection through the registered factory, listens to its state and starts a
 * periodic check. That check, verifyMasterId, also runs on every state change; it caches the
 * peer's server id and calls the subclass hook onMasterIdChanged when the id changes. shutdown
 * undoes initialize: it stops the periodic check, detaches the listener and destroys the
 * connection. verifyMasterId reads conn, so initialize must run first.
 */
package com.garvozo.ignition.gateway.redundancy.channels.gan;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionStateListener;

import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class RedundancyGanConnection implements ConnectionStateListener {
    
    private LoggerEx logger;
    private Connection conn;
    private String lastErr;
    private GatewayContext context;

    private ServerId masterId = null;
    private ScheduledFuture<?> nameVerifier = null;

    public RedundancyGanConnection(GatewayContext context, LoggerEx logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Initializes the GAN connection by registering the connection with
     * the ConnectionFactory.
     * @param settings redundancy settings to make the connection with
     * @throws Exception an exception that describes why the connection
     *         could not be initialized
     */
    public void initialize(RedundancySettings settings) throws Exception {
        Properties connectionProps = null;
        connectionProps = buildGanConnectProps(settings);
        
        // The factory is looked up by this key here and again in shutdown, so both must use the
        // same key.
        ConnectionFactory factory = ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
        conn = factory.createConnection(connectionProps);
        conn.addConnectionStateListener(this);

        // The first check comes 10 s after initialize, and each later one 10 s after the previous
        // one ends; this catches a changed peer id even when no state event arrives.
        nameVerifier = context.getExecutionManager().scheduleWithFixedDelay(this::verifyMasterId, 10000L, 10000L, TimeUnit.MILLISECONDS);

        logger.info("Redundancy connection initialized.");
    }

    @Override
    public void receivedPing() {}

    @Override
    public void receivedPing(long pingMillis) {}

    @Override
    public void reportError(String errMsg) {
        this.lastErr = errMsg;
    }

    @Override
    public void connectionChanged(ConnectionEvent event) {
        verifyMasterId();
        logger.debugf("Connection state changed-> %s", event.getNewStatus());
    }

    protected void verifyMasterId() {
        if(conn.getStatus() == ConnectionEvent.ConnectStatus.Running) {
            ServerId id = context.getGatewayAreaNetworkManager().getServerNameForConnection(conn.getId());
            // The hook fires only when the id differs from the cached one, so repeated checks
            // against the same peer call it once.
            if(masterId == null || !masterId.equals(id)) {
                masterId = id;
                logger.debugf("Master id has changed to '%s'", masterId);
                onMasterIdChanged(masterId);
            }
        } else {
            // Clearing the cache while not Running means that when the connection returns to
            // Running, even to the same server, the hook fires again. For example, A while
            // Running, then null while reconnecting, then A again gives two calls.
            masterId = null;
        }
    }

    /**
     * Receives the newly cached id; called from verifyMasterId, which can run on the scheduler
     * thread or on a connection event.
     */
    protected abstract void onMasterIdChanged(ServerId masterId);

    /**
     * Shuts down the connection by shutting it down and removing it
     * from the ConnectionFactory.
     */
    public void shutdown() {
        if (nameVerifier != null) {
            // cancel(false) stops later runs but lets a check already in progress finish.
            nameVerifier.cancel(false);
        }
        if (conn != null) {
            // The listener is removed before the connection is destroyed, so the destroy's own
            // state change is not delivered here.
            conn.removeConnectionStateListener(this);
            ConnectionFactory ourFactory = ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
            if( ourFactory != null ) {
                ourFactory.destroyConnection(conn.getId(), "Redundancy system shut down");
            }
        }
        // Cleared even when conn was already null, so a second shutdown only cancels the finished
        // future again.
        conn = null;
    }

    private Properties buildGanConnectProps(RedundancySettings settings) throws Exception {
        Properties props = new Properties();
        
        String urlStr = String.format("http://%s:%d/system", settings.getGanHost(), settings.getGanPort());
        if(settings.getGanEnableSsl()) {
            urlStr = urlStr.replace("http://", "https://");
        }
        // Building a URL checks the host and port text; a malformed result throws here and fails
        // initialize.
        URL remoteUrl = new URL(urlStr);
        // The id is "host:port", e.g. "peer:8060", without scheme or path.
        props.put("remote.system.id", String.format("%s:%s", settings.getGanHost(), settings.getGanPort()));

        props.put("remote.url", remoteUrl.toString());
        props.put("remote.datachannel.enabled", "true");

        props.put("webserver.use.ssl", Boolean.toString(settings.getGanEnableSsl()));
        // Timing values go in as decimal strings of the settings' integers; ping.max.missed is a
        // count, not a time.
        props.put("ping.timeout.millis", Integer.toString(settings.getGanPingTimeout()));
        props.put("ping.rate.millis", Integer.toString(settings.getGanPingRate()));
        props.put("ping.max.missed", Integer.toString(settings.getGanPingMaxMissed()));
        props.put("websocket.timeout.millis", Integer.toString(settings.getGanWebsocketTimeout()));
        props.put("http.connect.timeout.millis", Integer.toString(settings.getGanHttpConnectTimeout()));
        props.put("http.read.timeout.millis", Integer.toString(settings.getGanHttpReadTimeout()));
        return props;
    }
    
    
}
