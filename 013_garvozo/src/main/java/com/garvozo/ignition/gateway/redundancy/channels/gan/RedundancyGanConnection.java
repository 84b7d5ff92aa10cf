/*
 * Opens a websocket link to the peer gateway from the redundancy settings and tracks which server
 * identity sits at the far end. initialize builds the connection properties, has the registered
 * websocket factory create the connection, subscribes to its state events and schedules
 * verifyMasterId every 10 seconds. Both that timer and each state event run verifyMasterId, which
 * hands a new identity to the subclass through onMasterIdChanged. shutdown stops the timer and
 * destroys the connection, and it expects initialize to have run first.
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

/**
 * Manages the GAN connection for the redundancy pair.
 */
public abstract class RedundancyGanConnection implements ConnectionStateListener {
	private LoggerEx logger;
	private Connection conn;
	private String lastErr;
	private GatewayContext context;
	private ServerId masterId = null;
	/**
	 * Handle to the periodic identity check, kept so shutdown can cancel it without interrupting a
	 * check that is already running.
	 */
	private ScheduledFuture<?> nameVerifier = null;

	public RedundancyGanConnection(GatewayContext context, LoggerEx logger) {
		this.context = context;
		this.logger = logger;
	}

	public void initialize(RedundancySettings settings) throws Exception {
		Properties connectionProps = null;
		connectionProps = buildGanConnectProps(settings);

		ConnectionFactory factory = ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
		conn = factory.createConnection(connectionProps);
		conn.addConnectionStateListener(this);
		
		// Polling after a 10 s delay and then every 10 s catches an identity change even when no
		// connection event arrives.
		nameVerifier = context.getExecutionManager().scheduleWithFixedDelay(this::verifyMasterId, 10000, 10000, TimeUnit.MILLISECONDS);
		
		logger.info("Redundancy connection initialized.");
	}

	@Override
	public void connectionChanged(ConnectionEvent event) {
		// Checking on every state change means a drop out of Running clears masterId right away
		// instead of waiting for the next poll.
		verifyMasterId();
		logger.debugf("Connection state changed-> %s", event.getNewStatus());
	}

	@Override
	public void receivedPing() {}

	@Override
	public void receivedPing(long pingMillis) {}

	@Override
	public void reportError(String errMsg) {
		// Only the latest error message is kept, and each report overwrites the previous one.
		lastErr = errMsg;
	}

	protected void verifyMasterId() {
		// Covers calls made before initialize or after shutdown, when no connection exists.
		if (conn == null)
			return;

		if (conn.getStatus() == ConnectionEvent.ConnectStatus.Running) {
			ServerId id = context.getGatewayNetworkManager().getServerNameForConnection(conn.getId());

			// A null masterId also triggers the hook. For example, after a disconnect clears it,
			// reconnecting to the same server fires onMasterIdChanged again.
			if (masterId == null || !masterId.equals(id)) {
				masterId = id;
				logger.debugf("Master id has changed to '%s'", masterId);
				onMasterIdChanged(masterId);
			}
		} else {
			// If the connection isn't "running", we don't have a valid master ID
			masterId = null;
		}
	}

	/**
	 * Reached from both the scheduled check and connectionChanged.
	 */
	protected abstract void onMasterIdChanged(ServerId newMasterId);

	public void shutdown() {
		if (nameVerifier != null) {
			nameVerifier.cancel(false);
		}
		
		if (conn != null) {
			conn.removeConnectionStateListener(this);
			// The factory is looked up again by the same key. If none is registered, the
			// connection is not destroyed, but conn is still set to null.
			ConnectionFactory ourFactory = ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
			if (ourFactory != null) {
				ourFactory.destroyConnection(conn.getId(), "Redundancy system shut down");
			}
		}
		conn = null;
	}

	private Properties buildGanConnectProps(RedundancySettings settings) throws Exception {
		Properties props = new Properties();
		String urlStr = String.format("http://%s:%d/system", settings.getGanHost(), settings.getGanPort());

		if (settings.getGanEnableSsl()) {
			urlStr = urlStr.replace("http", "https");
		}

		// Building the URL checks the string, and a malformed one throws out of initialize before
		// any connection is created.
		URL remoteUrl = new URL(urlStr);

		// The remote system id is host:port with no scheme. For example, backup:8088.
		props.put("remote.system.id", String.format("%s:%s", settings.getGanHost(), settings.getGanPort()));
		props.put("remote.url", remoteUrl.toString());
		props.put("remote.datachannel.enabled", "true");
		props.put("webserver.use.ssl", Boolean.toString(settings.getGanEnableSsl()));

		props.put("send.thread.max", Integer.toString(settings.getSendThreadCount()));
		props.put("queue.receive.threadpool.maxsize", Integer.toString(settings.getReceiveThreadCount()));
		props.put("ping.timeout.millis", Integer.toString(settings.getGanPingTimeout()));
		props.put("ping.rate.millis", Integer.toString(settings.getGanPingRate()));
		props.put("ping.max.missed", Integer.toString(settings.getGanPingMaxMissed()));
		props.put("websocket.timeout.millis", Integer.toString(settings.getGanWebsocketTimeout()));

		props.put("http.connect.timeout.millis", Integer.toString(settings.getGanHttpConnectTimeout()));
		props.put("http.read.timeout.millis", Integer.toString(settings.getGanHttpReadTimeout()));

		// Marks this connection as the redundancy connection
		props.put("isRedundantConnection", "true");

		return props;
	}
}
