package com.garvozo.ignition.gateway.redundancy.types;

/**
 * Represents remote client and server channel status.
 *
 */
public enum ChannelState {
	/**
	 * Listed from worst to connected.
	 */
	ERRORED, INCOMPATIBLE, DISCONNECTED, UNSURE, CONNECTED
}
