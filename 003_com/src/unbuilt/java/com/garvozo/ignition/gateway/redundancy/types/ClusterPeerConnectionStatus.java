/*
 * Read-only snapshot of a peer connection: a connected flag, a last activity time and a peer id,
 * set in the constructor and only read afterwards. The no-argument form leaves it disconnected,
 * with a null time and id. toString uses commons-lang ToStringBuilder to list all three fields.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ClusterPeerConnectionStatus
{
	private boolean isConnected           = false;
	private Date  lastActivity          = null;
	private String peerId           = null;
	
	public ClusterPeerConnectionStatus() {}
	
	public ClusterPeerConnectionStatus( boolean isConnected, Date lastActivity, String peerId )
	{
		this.isConnected = isConnected;
		this.lastActivity = lastActivity;
		this.peerId = peerId;
	}

	public boolean isConnected()
	{
		return this.isConnected;
	}
	
	public Date getLastActivity()
	{
		return this.lastActivity;
	}
	
	public String getPeerId()
	{
		return this.peerId;
	}
	
	@Override
	public String toString()
	{
		return new ToStringBuilder( this )
		.append("isConnected", isConnected )
		.append("lastActivity", lastActivity )
		.append( "peerId", peerId )
		.toString();
	}
}
