package com.garvozo.ignition.gateway.redundancy.types;

import java.util.Date;

/***************************************************************************
 * ClusterPeerConnectionStatus describes the current connection status to the
 * peer gateway.
 * 
 *
 */
public class ClusterPeerConnectionStatus
{
	private boolean isConnected = false;   /* Are we connected at all? */
	private Date lastActivity = null;      /* If not connected, when was the last sign of life? */
	private String peerId = null;          /* What's the ID of the peer we're talking to? */
	
	/**
	 * Leaves the status disconnected, with null last activity and null peer ID.
	 */
	public ClusterPeerConnectionStatus() { }
	
	/**
	 * Stores the values as given; lastContact and peerId may be null.
	 */
	public ClusterPeerConnectionStatus(
			boolean connected,
			Date lastContact, 
			String peerId)
	{
		this.isConnected = connected;
		this.lastActivity = lastContact;
		this.peerId = peerId;
	}
	
	public boolean isConnected() { return this.isConnected; }
	public Date getLastActivity() { return this.lastActivity; }
	public String getPeerId() { return this.peerId; }
}
