/*
 * Periodically sends a UDP datagram to a configured multicast address announcing this gateway, and
 * appends a time-limited list of peer gateways to each announcement. startup registers a
 * system-properties listener and calls reschedule at once. Each reschedule cancels any running
 * task, then reads and validates the address, ports and interval, and register opens a socket on
 * the send port and schedules run. Scheduling state is changed under scheduleLock. shutdown
 * cancels the task and clears context, which makes valid() fail.
 */
package com.garvozo.ignition.gateway.multicast;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MulticastScheduler implements Runnable {
	/**
	 * Seconds an address added through addGatewayToList stays listed before cleanGatewayList drops
	 * it.
	 */
	public static final int NCL_CONNECT_TIMEOUT_SECONDS = 60;
	private final Object scheduleLock = new Object();
	private IgnitionGateway context;
	private ScheduledFuture<?> taskHandle;
	private DatagramSocket socket;
	private String multicastIPAddr;
	private String message = null;
	private int sendPort;
	private int receivePort;
	private int intervalMilliSeconds;
	/**
	 * Keys are Base64-encoded addresses and values are expiry instants, so adding the same address
	 * again only moves its expiry forward rather than adding a second entry.
	 */
	private Map<String, Instant> gatewayMap = new ConcurrentHashMap<>();

	Logger log = Logger.getLogger(getClass());

	public void startup(IgnitionGateway context) {
		this.context = context;
		log.debug("Multicast Scheduler starting up.");

		try {
			// Every property change reruns reschedule, so new settings replace the running task
			// without a restart.
			context.getSystemPropertiesManager().addSystemPropsListener(gatewayProps -> {
				log.debug("Received update notification for system properties.");
				reschedule(gatewayProps);
			});

			reschedule(context.getSystemPropertiesManager().getPropertyValues());

		} catch (Exception e) {
			log.error("Error starting Multicast Scheduler.", e);
		}
	}

	private boolean scheduled() {
		return taskHandle != null;
	}

	private boolean valid() {
		// Checked on every run, so a run after shutdown has cleared context, or while the gateway
		// is not RUNNING, sends nothing.
		return context != null && context.getExecutionManager() != null && context.getState() == ContextState.RUNNING;
	}

	private void reschedule(SystemPropertiesManager.PropertyMap gatewayProps) {
		synchronized (scheduleLock) {
			// Cancelling comes before validation, so disabled or invalid settings leave nothing
			// scheduled until valid settings arrive.
			if (scheduled())
				unregister();
			boolean enabled = (boolean) gatewayProps.get(GatewaySystemProperties.MulticastEnabled);
			if (enabled) {

				multicastIPAddr = gatewayProps.get(GatewaySystemProperties.MulticastIPAddr);
				if (StringUtils.isBlank(multicastIPAddr)) {
					log.error(
							"Multicast is enabled, but the Multicast IP Address has not been specified. Please check the settings.");
					return;
				}
				String sendPortStr = gatewayProps.get(GatewaySystemProperties.MulticastSendPort);
				if (StringUtils.isBlank(sendPortStr)) {
					log.error("Multicast is enabled, but the Send Port has not been specified. Please check the settings.");
					return;
				}
				try {
					// On a parse failure the method returns before register, so no task runs and
					// sendPort keeps its earlier value.
					sendPort = Integer.valueOf(sendPortStr);
				} catch (NumberFormatException e) {
					log.error("Multicast send port is not a valid number. Please check the settings.");
					return;
				}
				String receivePortStr = gatewayProps.get(GatewaySystemProperties.MulticastReceivePort);
				if (StringUtils.isBlank(receivePortStr)) {
					log.error(
							"Multicast is enabled, but the Receive Port has not been specified. Please check the settings.");
					return;
				}
				try {
					receivePort = Integer.valueOf(receivePortStr);
				} catch (NumberFormatException e) {
					log.error("Multicast receive port is not a valid number. Please check the settings.");
					return;
				}

				String intervalMilliSecondsStr = gatewayProps
						.get(GatewaySystemProperties.MulticastIntervalMillis);
				if (StringUtils.isBlank(intervalMilliSecondsStr)) {
					log.error(
							"Multicast is enabled, but the Interval Milliseconds has not been specified. Please check the settings.");
					return;
				}
				try {
					intervalMilliSeconds = Integer.valueOf(intervalMilliSecondsStr);
				} catch (NumberFormatException e) {
					log.error("Multicast message interval is not a valid number. Please check the settings.");
					return;
				}
				// Reached only after the address and all three numbers have been read and parsed.
				register();
			}
		}
	}

	private void register() {
		synchronized (scheduleLock) {
			if (context != null && context.getExecutionManager() != null) {

				try {
					// Binding to sendPort makes it the source port of each packet, while
					// receivePort is the destination port used in run.
					socket = new DatagramSocket(sendPort);
				} catch (SocketException e) {
					log.error(String.format(
							"Could not create MulticastScheduler socket on multicast address: %s using send port %d and receive port %d",
							multicastIPAddr, sendPort, receivePort));
					return;
				}

				// Initial delay 0 sends the first announcement immediately, and later runs follow
				// every intervalMilliSeconds.
				taskHandle = context.getExecutionManager().scheduleWithFixedDelay(this, 0, intervalMilliSeconds,
						TimeUnit.MILLISECONDS);
				log.info(String.format(
						"Registered MulticastScheduler on multicast address: %s using send port %d and receive port %d",
						multicastIPAddr, sendPort, receivePort));

			}
		}
	}

	private void unregister() {
		synchronized (scheduleLock) {

			if (scheduled() && context != null && context.getExecutionManager() != null) {

				log.debug("Cancelling MulticastScheduler.");
				// taskHandle is not reset to null, so scheduled() stays true after cancelling and
				// a later call cancels and closes again.
				if (taskHandle != null)
					taskHandle.cancel(true);
				if (socket != null)
					socket.close();

			}
		}
	}

	public void shutdown() {
		if (context != null) {
			log.info("MulticastScheduler shutting down.");

			unregister();
			// With context null, valid() and register both fail their checks.
			context = null;
		}
	}

	public void setMessage(String message) {
		this.message = message;

	}

	public String getMessage() {
		String localAddress = context.getRedundancyManager().getLocalAddress();
		String ret = message == null
				? localAddress + ":" + context.getWebResourceManager().getHttpPort() + "main;"
						+ context.getSystemPropertiesManager().getSystemName()
				: message;
		ret += getGatewayListString();
		return ret;
	}

	@Override
	/* method the timer task runs periodically */
	public void run() {
		// Pruning first keeps gateways whose 60 seconds have passed out of this announcement.
		cleanGatewayList();
		if (valid()) {

			// The 256-byte array is replaced by the encoded message, so it does not limit the
			// message length.
			byte buf[] = new byte[256];
			InetAddress broadcastAddr = null;
			try {
				broadcastAddr = InetAddress.getByName(multicastIPAddr);
				String broadcast = getMessage();

				buf = broadcast.getBytes(StandardCharsets.UTF_8);
			} catch (UnknownHostException e1) {
				log.error(String.format("UnknownHostException thrown using multicast IP address %s", multicastIPAddr),
						e1);
				// Only this cycle is skipped, and the task stays scheduled for the next interval.
				return;

			}
			DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddr, receivePort);
			try {
				// A send failure is only logged, and the next scheduled run tries again.
				socket.send(packet);
			} catch (IOException e1) {
				log.error(String.format("IOException thrown when using IP address %s and send port %d", multicastIPAddr,
						sendPort), e1);

			}
		}
	}

	/**
	 * These setters change fields read by register and run, but they do not rebind an open socket,
	 * and the next reschedule overwrites them from properties.
	 */
	public void setSendPort(int sendPort) {
		this.sendPort = sendPort;

	}

	public void setReceivePort(int receivePort) {
		this.receivePort = receivePort;
	}

	public void addGatewayToList(String ipAddress) {
		gatewayMap.put(hashIpAddress(ipAddress), Instant.now().plusSeconds(NCL_CONNECT_TIMEOUT_SECONDS));
		log.debug(String.format("added %s to Gateway Connect List for %s seconds", ipAddress,
				NCL_CONNECT_TIMEOUT_SECONDS));
	}

	public String getGatewayListString() {
		String ret = ";";
		// ConcurrentHashMap iteration order is unspecified, so the order of keys in the message
		// can vary between runs.
		for (String key : gatewayMap.keySet()) {
			ret += key + ";";
		}
		return ret;
	}

	public void cleanGatewayList() {
		Instant now = Instant.now();
		// map values are expiry times
		gatewayMap.forEach((k, d) -> {
			// An entry is removed only once now is strictly after its expiry, and
			// ConcurrentHashMap allows removal while iterating.
			if (now.isAfter(d))
				gatewayMap.remove(k);
		});
	}

	private String hashIpAddress(String rawIpAddress) {
		// Base64 is reversible, not a hash. Its alphabet has no ';', so a key never contains the
		// list separator.
		return new String(Base64.getEncoder().encode(rawIpAddress.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

}
