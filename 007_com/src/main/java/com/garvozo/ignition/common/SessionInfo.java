/*
 * Holds an immutable, serializable record of one user session: its id, IP address, hostname,
 * username and creation time. All are set once in the constructor and read through getters.
 */
package com.garvozo.ignition.common;

import java.io.Serializable;

/**
 * A small struct for holding information about a user session.
 */
public class SessionInfo implements Serializable {

	/**
	 * Fixed serialization version, so serialized instances stay readable across builds that keep
	 * these fields compatible.
	 */
	private static final long serialVersionUID = 1;

	private final String id;
	private final String ipAddress;
	private final String hostname;
	private final String username;
	private final long creationTime;
	
	public SessionInfo(String id, String ipAddress, String hostname, String username, long creationTime) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.hostname = hostname;
		this.username = username;
		this.creationTime = creationTime;
	}

	public String getId() {
		return id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUsername() {
		return username;
	}

	public long getCreationTime() {
		return creationTime;
	}
}
