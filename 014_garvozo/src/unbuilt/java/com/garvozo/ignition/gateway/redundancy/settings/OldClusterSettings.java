/*
 * Loads the cluster.xml file found under a home directory into a PersistentProperties on first
 * request, upgrades its keys step by step to property version 12, and exposes getters over the
 * upgraded values. Every getter goes through the synchronized getProperties(), which loads and
 * upgrades once and caches the result in props. A failed load nulls path, so exists() turns false
 * and later calls return null without retrying. applyTo copies the HTTP autodetect flag, the HTTP
 * address list and the interface autodetect flag into a RedundancySettings. exists and delete act
 * only on the file and leave the cached properties alone.
 */
package com.garvozo.ignition.gateway.redundancy.settings;

import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;

/**
 * <p>Reads the legacy cluster.xml settings file, and allows these settings to be applied to a
 * RedundancySettings instance.</p>
 */
public class OldClusterSettings {
	/**
	 * Location of cluster.xml; set to null after a failed load, which makes exists() false and
	 * stops further load attempts.
	 */
	private File path;
	/**
	 * Cached, upgraded properties; null until getProperties() succeeds.
	 */
	private PersistentProperties props;
	
	public OldClusterSettings(File homeDir) {
		path = GatewayUtils.getSubFile(homeDir, "cluster.xml");
	}
	
	
	/**
	 * Returns true if the cluster.xml file exists.
	 */
	public boolean exists() {
		return path == null ? false : path.exists();
	}
	
	
	public void delete() {
		if (path != null)
			path.delete();
	}
	
	
	/**
	 * Will return null if path is null, the file does not exist, or the file could not be loaded.
	 */
	public synchronized PersistentProperties getProperties() {
		// Load runs at most until it succeeds or fails once: success leaves props non-null,
		// failure nulls path, and either way this block is skipped afterwards. upgradeProps runs
		// inside the try, so an exception there also disables the file.
		if (props == null && path != null && path.exists()) {
			try {
				props = new PersistentProperties(path, "Cluster Settings");
				upgradeProps();
			}
			catch (Exception e) {
				LogManager.getLogger(getClass()).error("Unable to load legacy property file.", e);
				path = null;
			}
		}
		
		return props;
	}
	
	
	private void upgradeProps() {
		// A missing or non-numeric version counts as 0, so every upgrade step below runs.
		String verStr = props.getProperty("cluster.props.version");
		int version = 0;
		if (verStr != null) {
			try {
				version = Integer.parseInt(verStr);
			}
			catch (NumberFormatException nfe) {
				;
			}
		}
		
		// Steps are cumulative and run in ascending order: a block runs for any version below its
		// threshold, so a version-0 file passes through all of them and a version-12 file through
		// none. Later blocks overwrite keys set by earlier ones, such as
		// cluster.stack.STATE_TRANSFER.
		if (version < 3) {
			// Version 0 gets interface autodetection on with an empty address; versions 1 and 2
			// each drop one entry; all three then receive the full stack set below.
			if (version < 1) {
				props.put("cluster.bind_addr.autodetect", "true");
				props.put("cluster.bind_addr", "");
			}
			else if (version == 1) {
				props.remove("cluster.stack.FD");
			}
			else if (version == 2) {
				props.remove("cluster.stack.FC");
			}
			
			// The stack is a colon-separated list of names, and each name X is defined under the
			// key cluster.stack.X.
			props.put("cluster.stack", "TP:PING:MERGE:FD1:FD2:VERIFY_SUSPECT:BARRIER:NAKACK:UNICAST:STABLE:VIEW_SYNC:GMS:FRAG:STATE_TRANSFER");
			// The ${...} placeholders are stored as literal text and name other keys of this same
			// file.
			props.put("cluster.stack.TP", "UDP(${cluster.bind_addr}mcast_addr=${cluster.mcast.addr};mcast_port=${cluster.mcast.port};tos=8;ucast_recv_buf_size=20000000;ucast_send_buf_size=640000;mcast_recv_buf_size=25000000;mcast_send_buf_size=640000;loopback=false;discard_incompatible_packets=true;max_bundle_size=64000;max_bundle_timeout=30;use_incoming_packet_handler=true;ip_ttl=32;enable_bundling=true;enable_diagnostics=true;thread_naming_pattern=cl;use_concurrent_stack=true;thread_pool.enabled=true;thread_pool.min_threads=2;thread_pool.max_threads=8;thread_pool.keep_alive_time=5000;thread_pool.queue_enabled=true;thread_pool.queue_max_size=1000;thread_pool.rejection_policy=Run;oob_thread_pool.enabled=true;oob_thread_pool.min_threads=1;oob_thread_pool.max_threads=8;oob_thread_pool.keep_alive_time=5000;oob_thread_pool.queue_enabled=false;oob_thread_pool.queue_max_size=100;oob_thread_pool.rejection_policy=Run)");
			props.put("cluster.stack.PING", "PING(timeout=5000;num_initial_members=3)");
			props.put("cluster.stack.MERGE", "MERGE2(max_interval=30000;min_interval=10000)");
			props.put("cluster.stack.FD1", "FD_SOCK");
			props.put("cluster.stack.FD2", "FD(timeout=5000;max_tries=3;shun=false)");
			props.put("cluster.stack.VERIFY_SUSPECT", "VERIFY_SUSPECT(timeout=1500)");
			props.put("cluster.stack.BARRIER", "BARRIER");
			props.put("cluster.stack.NAKACK", "pbcast.NAKACK(use_stats_for_retransmission=false;exponential_backoff=150;use_mcast_xmit=true;gc_lag=0;retransmit_timeout=50,300,600,1200;discard_delivered_msgs=true)");
			props.put("cluster.stack.UNICAST", "UNICAST(timeout=300,600,1200)");
			props.put("cluster.stack.STABLE", "pbcast.STABLE(stability_delay=1000;desired_avg_gossip=50000;max_bytes=1000000)");
			props.put("cluster.stack.VIEW_SYNC", "VIEW_SYNC(avg_send_interval=60000)");
			props.put("cluster.stack.GMS", "pbcast.GMS(print_local_addr=false;join_timeout=3000;shun=false;view_bundling=true)");
			props.put("cluster.stack.FRAG", "FRAG2(frag_size=60000)");
			props.put("cluster.stack.STATE_TRANSFER", "pbcast.STATE_TRANSFER");
		}
		
		if (version < 4) {
			// Files below version 4 are forced to disabled, so the next block always maps them to
			// mode "off".
			props.put("cluster.enabled", "false");
		}
		
		if (version < 5) {
			// Mode and port.
			
			boolean enabled = "true".equals(props.remove("cluster.enabled"));
			// Any value other than exactly "true", including a missing key, gives "off"; the TCP
			// port defaults to 8750.
			props.put("cluster.mode", enabled ? "udp" : "off");
			props.put("cluster.tcp.port", "8750");
			props.put("cluster.tcp.initial_hosts", "");
			
			// Move the existing stack entries to the UDP keys.
			props.put("cluster.mode.udp", props.remove("cluster.stack"));
			// The stack list and the TP, PING, NAKACK and UNICAST entries move under udp-qualified
			// keys; the other cluster.stack.X entries stay shared across modes.
			props.put("cluster.stack.udp.TP", props.remove("cluster.stack.TP"));
			props.put("cluster.stack.udp.PING", props.remove("cluster.stack.PING"));
			props.put("cluster.stack.udp.NAKACK", props.remove("cluster.stack.NAKACK"));
			props.put("cluster.stack.udp.UNICAST", props.remove("cluster.stack.UNICAST"));
			
			// Modify the stack for TCP.
			
			props.put("cluster.mode.tcp", "TP:PING:MERGE:FD1:FD2:VERIFY_SUSPECT:BARRIER:NAKACK:STABLE:VIEW_SYNC:GMS:FRAG:STATE_TRANSFER");
			// TCP gets its own TP, PING and NAKACK; its mode list has no UNICAST, so no tcp
			// UNICAST entry is added.
			props.put("cluster.stack.tcp.TP", "TCP(${cluster.bind_addr}start_port=${cluster.tcp.port};loopback=true;recv_buf_size=20000000;send_buf_size=640000;discard_incompatible_packets=true;max_bundle_size=64000;max_bundle_timeout=30;use_incoming_packet_handler=true;enable_bundling=true;use_send_queues=false;sock_conn_timeout=300;skip_suspected_members=true;use_concurrent_stack=true;thread_pool.enabled=true;thread_pool.min_threads=1;thread_pool.max_threads=25;thread_pool.keep_alive_time=5000;thread_pool.queue_enabled=false;thread_pool.queue_max_size=100;thread_pool.rejection_policy=run;oob_thread_pool.enabled=true;oob_thread_pool.min_threads=1;oob_thread_pool.max_threads=8;oob_thread_pool.keep_alive_time=5000;oob_thread_pool.queue_enabled=false;oob_thread_pool.queue_max_size=100;oob_thread_pool.rejection_policy=run)");
			props.put("cluster.stack.tcp.PING", "TCPPING(timeout=3000;initial_hosts=${cluster.tcp.initial_hosts};port_range=3;num_initial_members=2)");
			props.put("cluster.stack.tcp.NAKACK", "pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200,2400,4800;discard_delivered_msgs=true)");
		}
		
		if (version < 6) {
			// Mode "off" gets its own list of stack names, with mode-specific LOOPBACK, NAKACK and
			// PING entries.
			props.put("cluster.mode.off", "LOOPBACK:PING:BARRIER:NAKACK:STABLE:GMS:STATE_TRANSFER");
			props.put("cluster.stack.off.LOOPBACK", "LOOPBACK");
			props.put("cluster.stack.off.NAKACK", "pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200,2400,4800;discard_delivered_msgs=true)");
			props.put("cluster.stack.off.PING", "PING(timeout=500;num_initial_members=1)");
		}
		
		if (version < 7) {
			// Streaming State Transfer.
			props.put("cluster.stack.STATE_TRANSFER", "pbcast.STREAMING_STATE_TRANSFER");
		}
		
		if (version < 8) {
			// Streaming State Transfer. Setting start_port to 8811.
			props.put("cluster.stack.STATE_TRANSFER", "pbcast.STREAMING_STATE_TRANSFER(start_port=8811)");
		}
		
		if (version < 9) {
			// Same port, now set via substitution.
			props.put("cluster.streaming_state_transfer.port", "8811");
			// This replaces the values written by the version 7 and 8 steps, keeping port 8811 but
			// moving it into its own key.
			props.put("cluster.stack.STATE_TRANSFER", 
				"pbcast.STREAMING_STATE_TRANSFER(start_port=${cluster.streaming_state_transfer.port})");
		}
		
		if (version < 10) {
			// Load factor.
			props.put("cluster.loadfactor", "1");
			
			// HTTP/HTTPS addresses.
			String httpAddr = (String) props.remove("cluster.http_addr");
			// Both old keys are removed even if only one exists; the address becomes entry 0 of
			// the indexed list only when both were present, with the SSL port defaulting to 8443.
			String httpAddrPort = (String) props.remove("cluster.http_addr.port");
			
			if (httpAddr != null && httpAddrPort != null) {
				props.put("cluster.http_addr.0.address", httpAddr);
				props.put("cluster.http_addr.0.port", httpAddrPort);
				props.put("cluster.http_addr.0.sslport", "8443");
			}
		}
		
		if (version < 11) {
			props.put("cluster.stack.off.LOOPBACK", "SHARED_LOOPBACK");
		}
		
		if (version < 12) {
			// Only an exact "true" trace flag gives TRACE; anything else, including absence, gives
			// INFO.
			boolean trace = "true".equals(props.remove("cluster.trace"));
			props.put("cluster.loglevel", trace ? "TRACE" : "INFO");
			
			// Set only here, so the stored version jumps straight to 12 from any lower value.
			props.setProperty("cluster.props.version", "12");
		}
	}
	
	
	/**
	 * A missing cluster.mode is not "off", so it also counts as enabled.
	 */
	public boolean isClusterEnabled() {
		if (getProperties() == null)
			return false;
		else 
			return !"off".equals(props.getProperty("cluster.mode"));
	}
	
	
	public int getPort() {
		// Returns -1 with no properties or mode "off"; for example an upgraded file with mode
		// "udp" gives 8750.
		if (getProperties() == null)
			return -1;
		else
			return isClusterEnabled() ? Integer.parseInt(props.getProperty("cluster.tcp.port")) : -1;
	}
	
	
	public boolean autoDetectInterface() {
		// With no readable file, interface autodetection defaults to true.
		if (getProperties() == null)
			return true;
		else
			return "true".equals(props.getProperty("cluster.bind_addr.autodetect"));
	}
	
	
	public String getInterface() {
		if (getProperties() == null)
			return null;
		else
			return props.getProperty("cluster.bind_addr");
	}
	
	
	public boolean autoDetectHttp() {
		// No upgrade step writes cluster.http_addr.autodetect, so this is true only when the file
		// itself holds "true", or when there is no readable file.
		if (getProperties() == null)
			return true;
		else
			return "true".equals(props.getProperty("cluster.http_addr.autodetect"));
	}
	
	
	public List<HttpURL> getHttpAddresses() {
		List<HttpURL> list = new ArrayList<HttpURL>();
		if (getProperties() == null) return list;
		
		int i = 0;
		// Indices are scanned from 0 and the loop stops at the first missing address, so a gap
		// ends the list; entries 0 and 2 yield only entry 0.
		while (getProperties().getProperty("cluster.http_addr." + i + ".address") != null) {
			String addrStr = getProperties().getProperty("cluster.http_addr." + i + ".address");
			String portStr = getProperties().getProperty("cluster.http_addr." + i + ".port");
			String sslPortStr = getProperties().getProperty("cluster.http_addr." + i + ".sslport");
			
			// An entry lacking a port or SSL port is skipped, but the scan still moves on to the
			// next index.
			if (addrStr == null || portStr == null || sslPortStr == null) {
				i++;
				continue;
			}
			
			// An unparseable port falls back to 8080, and an unparseable SSL port to 8443, with a
			// warning instead of dropping the entry.
			int port = 8080;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException ex) {
				LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + portStr, ex);
			}
			
			int https = 8443;
			try {
				https = Integer.parseInt(sslPortStr);
			} catch (NumberFormatException ex) {
				LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + sslPortStr, ex);
			}
			
			// The domain is left null.
			list.add(new HttpURL(addrStr, port, https, null));
			i++;
		}
		return list;
	}
	
	
	public void applyTo(RedundancySettings settings) {
		// exists() is also false once a failed load has nulled path, so an unreadable file is
		// caught by either check.
		if (!exists() || getProperties() == null) {
			// Fast exit. If the settings file doesn't exist, don't mess with what's currently there.
			// Also protects us from corrupt cluster.xml files, which will cause getProperties()
			// to return null.
			return;
		}
		

		// Only these three values are copied; the interface address and TCP port are not applied.
		settings.setAutoDetectHttp(autoDetectHttp());
		settings.setHttpAddresses(getHttpAddresses());
		settings.setAutoDetectLocalInterface(autoDetectInterface());
	}
	
}
