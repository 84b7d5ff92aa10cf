package com.garvozo.ignition.gateway.sqltags.distributed.common;

import java.io.Serializable;

/**
 * The update for a single subscription, embedded inside an Intent that goes out on the data bus
 */
public class SubscriptionUpdate implements Serializable {	
	/**
	 * The id that tells the receiver which subscription these updates belong to.
	 */
	private long subscriptionId;
	private TagUpdate[] updates;
	
	public SubscriptionUpdate(long subscriptionId, TagUpdate[] updates) {
		this.subscriptionId = subscriptionId;
		// The array is stored as given, and getUpdates returns that same array.
		this.updates = updates;
	}
	
	public long getSubscriptionId() {
		return subscriptionId;		
	}
	
	public TagUpdate[] getUpdates() {
		return updates;
	}
}
