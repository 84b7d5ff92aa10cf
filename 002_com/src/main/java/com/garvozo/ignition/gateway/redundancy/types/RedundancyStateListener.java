package com.garvozo.ignition.gateway.redundancy.types;

import java.util.EventListener;

public interface RedundancyStateListener extends EventListener {
	/**
	 * Receives a complete state object, so a listener that needs to know what changed must keep
	 * and compare the previous state itself.
	 */
	public void redundancyStateChanged(RedundancyState newState);
	
	/***************************************************************************
	 * Called when the status of the connection to the peer gateway changes.
	 * 
	 * @param newStatus The ClusterPeerConnectionStatus describing the state of
	 *                  the connection to the remote gateway
	 */
	public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus);
}
