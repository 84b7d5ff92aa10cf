/*
 * Periodically sends a UDP datagram announcing this gateway to a multicast address, with the
 * address, ports and interval taken from the system properties record. startup registers a record
 * listener and calls reschedule, which releases any existing task, validates the settings and then
 * calls register to bind a socket to the send port and schedule run at a fixed delay. Each run
 * drops expired entries from a map keyed by Base64-encoded IP addresses and appends the remaining
 * keys to the message. scheduleLock guards scheduling, and shutdown cancels the task and nulls the
 * context so later runs send nothing.
 */
package com.garvozo.ignition.gateway.multicast;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.models.KeyValue;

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
	 * Seconds an address added by addGatewayToList stays in the map before cleanGatewayList drops
	 * it.
	 */
	public static final int NCL_CONNECT_TIMEOUT_SECONDS = 60;
	/**
	 * Held by reschedule, register and unregister so the task handle and socket change together.
	 */
	private final Object scheduleLock = new Object();
	private IgnitionGateway context;
	private ScheduledFuture<?> taskHandle;
	private DatagramSocket socket;
	private String multicastIPAddr;
	/**
	 * Set through setMessage; while null, getMessage builds a default from the local address, HTTP
	 * port and system name.
	 */
	private String message = null;
	private int sendPort;
	private int receivePort;
	private int intervalMilliSeconds;

	/**
	 * Maps each encoded address to the instant it expires; a ConcurrentHashMap lets the scheduled
	 * run remove entries while other threads add them.
	 */
	private Map<String, Instant> gatewayMap = new ConcurrentHashMap<>();

	Logger log = Logger.getLogger(getClass());

	/**
	 * If adding the listener or the first reschedule throws, the error is only logged; context is
	 * already set, so shutdown still runs its cleanup.
	 */
	public void startup(IgnitionGateway context) {
		this.context = context;

		log.debug("Multicast Scheduler starting up.");
		try {
			SystemPropertiesRecord.META.addRecordListener(sysPropsListener);

			// Schedule ourselves based on the system properties
			reschedule(context.getSystemProperties());
		} catch (Exception e) {
			log.error("Error starting Multicast Scheduler.", e);
		}
	}

	/**
	 * unregister does not clear the handle, so this stays true after cancellation and a later
	 * reschedule cancels and closes again.
	 */
	private boolean scheduled() {
		return (taskHandle != null);
	}
	
	/** Determine if we should be scheduled for execution */
	private boolean valid() {
		// run sends only while this holds, so a context that is not RUNNING or was nulled by
		// shutdown skips the send.
		return context != null && context.getExecutionManager() != null && context.getState() == ContextState.RUNNING; 
	}
	
	/** Reschedule the multicast broadcast based on the settings in the system properties record. */
	private void reschedule(SystemPropertiesRecord record) {
		synchronized(scheduleLock) {
			// The old task and socket are released first, so a disabled or invalid setting leaves
			// nothing broadcasting.
			if (scheduled())
				unregister();
			
			boolean enabled = record.getBoolean(SystemPropertiesRecord.MulticastEnabled);
			if (enabled) {
				multicastIPAddr = record.getString(SystemPropertiesRecord.MulticastIPAddr);
				
				// Each check below returns early on a blank or non-numeric value, leaving the
				// scheduler unregistered until the record changes again; fields parsed before the
				// failing one keep their new values.
				if(StringUtils.isBlank(multicastIPAddr)) {
					log.error("Multicast is enabled, but the Multicast IP Address has not been specified. Please check the settings.");
					return;
				}
				
				String sendPortStr = record.getString(SystemPropertiesRecord.MulticastSendPort);
				
				if(StringUtils.isBlank(sendPortStr)) {
					log.error("Multicast is enabled, but the Send Port has not been specified. Please check the settings.");
					return;
				}
				
				try {
					sendPort = Integer.valueOf(sendPortStr);
				}catch(NumberFormatException e) {
					log.error("Multicast send port is not a valid number. Please check the settings.");
					return;
				}
				
				String receivePortStr = record.getString(SystemPropertiesRecord.MulticastReceivePort);
				
				if(StringUtils.isBlank(receivePortStr)) {
					log.error("Multicast is enabled, but the Receive Port has not been specified. Please check the settings.");
					return;
				}
				
				try {
					receivePort = Integer.valueOf(receivePortStr);
				}catch(NumberFormatException e) {
					log.error("Multicast receive port is not a valid number. Please check the settings.");
					return;
				}
				
				String intervalMilliSecondsStr = record.getString(SystemPropertiesRecord.MulticastIntervalMillis);
				
				if(StringUtils.isBlank(intervalMilliSecondsStr)) {
					log.error("Multicast is enabled, but the Interval Milliseconds has not been specified. Please check the settings.");
					return;
				}
				
				try {
					intervalMilliSeconds = Integer.valueOf(intervalMilliSecondsStr);
				}catch(NumberFormatException e) {
					log.error("Multicast message interval is not a valid number. Please check the settings.");
					return;
				}
				
				register();
			}
		}
	}
	
	/**
	 * Schedules the task based off the rate stored in the system properties.
	 */
	private void register() {
		synchronized(scheduleLock) {
			// Without an execution manager no task can be scheduled, so register does nothing.
			if (context == null || context.getExecutionManager() == null)
				return;
			
			try {
				// The socket is bound locally to the send port, while packets go to the receive
				// port on the multicast address; a bind failure is logged and no task is
				// scheduled.
				socket = new DatagramSocket(sendPort);
			}catch(SocketException e) {
				log.error(String.format("Could not create MulticastScheduler socket on multicast address: %s"
						+ " using send port %d and receive port %d", multicastIPAddr, sendPort, receivePort));
				return;
			}
			
			// Initial delay 0 sends the first packet at once; each later send starts
			// intervalMilliSeconds after the previous run ends, e.g. 5000 gives one packet roughly
			// every five seconds plus run time.
			taskHandle = context.getExecutionManager().scheduleWithFixedDelay(this,
					0,  intervalMilliSeconds, TimeUnit.MILLISECONDS);
			log.info(String.format("Registered MulticastScheduler on multicast address: %s"
					+ " using send port %d and receive port %d", multicastIPAddr, sendPort, receivePort));
		}
	}
	
	/**
	 * Cancels the scheduled task, if we've got one, and there's a state in which it matters.
	 */
	private void unregister() {
		synchronized(scheduleLock) {
			// Returns without closing anything when no task was scheduled or the context has no
			// execution manager.
			if (!scheduled() || (context == null || context.getExecutionManager() == null))
				return;
			
			log.debug("Cancelling MulticastScheduler.");
			if(taskHandle != null) {
				// cancel(true) also interrupts a run already in progress.
				taskHandle.cancel(true);
			}
			if(socket != null) {
				socket.close();
			}
		}
	}

	public void shutdown() {
		if (context != null) {
			log.info("MulticastScheduler shutting down.");
			unregister();
			
			// Null out our context so we don't go past this point.  
			context = null;
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Needs startup to have set the context; the system properties are read fresh on each call.
	 */
	public String getMessage() {
		SystemPropertiesRecord record = context.getSystemProperties();
		String ret = "";
		String localAddress = context.getRedundancyManager().getLocalAddress();
		// The default is address, colon, port, the literal main; and the system name, e.g. local
		// address h, port 8088 and name S give h:8088main;S, and the gateway list follows.
		ret = message == null ? localAddress + ":" + context.getWebResourceManager().getHttpPort() + "main;"
				+ record.getSystemName() : message;
		return ret + getGatewayListString();
	}

	@Override
	public void run() {
		// Expired entries are dropped on every tick, even when valid() fails.
		cleanGatewayList();
		if(valid()) {
			// buf is replaced by the encoded message before the packet is built, so the 256-byte
			// array does not cap the message length.
			byte[] buf = new byte[256];

			InetAddress broadcastAddr = null;
			try {
				broadcastAddr = InetAddress.getByName(this.multicastIPAddr);

				String broadcast = getMessage();

				buf = broadcast.getBytes(StandardCharsets.UTF_8);
			} catch (UnknownHostException e1) {
				log.error(String.format("UnknownHostException thrown using multicast IP address "
						+ "%s", multicastIPAddr), e1);
				return;
			}

			// A send failure is only logged, so the next scheduled run still tries again.
			DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddr, receivePort);
			try {
				socket.send(packet);
			} catch (IOException e1) {
				log.error(String.format("IOException thrown when using IP address %s and send port %d", multicastIPAddr,
						sendPort), e1);
			}
		}
	}

	/**
	 * setSendPort and setReceivePort only change fields; the bound socket keeps its port until
	 * register runs again.
	 */
	public void setSendPort(int port) {
		sendPort = port;
	}

	public void setReceivePort(int receivePort) {
		this.receivePort = receivePort;
	}

	// Listener interface for if the system properties record changes.
	private IRecordListener<SystemPropertiesRecord> sysPropsListener = new IRecordListener<SystemPropertiesRecord>() {
		@Override
		public void recordAdded(SystemPropertiesRecord record) {
		}

		// Every update to the record reschedules, closing and recreating the socket and task even
		// when the multicast settings did not change.
		public void recordUpdated(SystemPropertiesRecord record) {
			log.debug("MulticastScheduler: Received record update notification for system properties record.");
			reschedule(record);
		}

		@Override
		public void recordDeleted(KeyValue key) {}
	};

	public void addGatewayToList(String ipAddress) {
		// Adding an address already present replaces its expiry, moving it to sixty seconds from
		// now.
		gatewayMap.put(hashIpAddress(ipAddress), Instant.now().plusSeconds(NCL_CONNECT_TIMEOUT_SECONDS));
		log.debug(String.format("added %s to Gateway Connect List for %s seconds", ipAddress,
				NCL_CONNECT_TIMEOUT_SECONDS));
	}

	/**
	 * Keys come in map order, each followed by a semicolon after a leading one, e.g. keys a and b
	 * give ;a;b; and an empty map gives ;.
	 */
	public String getGatewayListString() {
		String ret = ";";
		for (String key : gatewayMap.keySet()) {
			ret = ret + key + ";";
		}
		return ret;
	}

	public void cleanGatewayList() {
		Instant now = Instant.now();
		// Each entry holds its expiry time
		gatewayMap.forEach((k, d) -> {
			if (now.isAfter(d)) {
				gatewayMap.remove(k);
			}
		});
	}
	
	/**
	 * Returns the standard Base64 text of the address's UTF-8 bytes, so the same address always
	 * gives the same key and the key decodes back to the address.
	 */
	private String hashIpAddress(String rawIpAddress) {
		return new String(Base64.getEncoder().encode(rawIpAddress.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
	}
}
