package com.garvozo.ignition.gateway.redundancy.types;

/***************************************************************************
 * ChannelState is the current state of the channel connecting this gateway
 * with another in the cluster.
 * 
 *
 */
public enum ChannelState
{
	/** The remote peer version is not compatible with this one */
	INCOMPATIBLE, 

	/** Not connected */
	DISCONNECTED, 
	
	/** A ChannelPool exists, but it contains no connections */
	UNSURE,
	
	/** A ChannelPool exists and contains at least one connection */
	CONNECTED;
}
