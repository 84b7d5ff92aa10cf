/*
 * Implements both RedundancyStateListener callbacks as empty methods, so a subclass overrides only
 * the events it needs.
 */
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyStateAdapter implements RedundancyStateListener {

	@Override
	public void redundancyStateChanged(RedundancyState newState) { /* no action */ }

	@Override
	public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus) { /* no action */ }

}
