/*
 * Turns each redundancy state change into at most one call to transitionToActive or
 * transitionToInactive, by comparing the new activity level with the last one seen. Connection
 * status changes are ignored.
 */
package com.garvozo.ignition.gateway.redundancy.util;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

/**
 * A redundancy state listener that reduces the activity levels to active or
 * inactive, so the inheritor only has to implement the two transition
 * methods.
 * 
 */
public abstract class ActiveInactiveFilter implements RedundancyStateListener
{
	/**
	 * The last activity level seen. The constructor seeds it, and every state change replaces it.
	 */
	private ActivityLevel currentLevel;
	
	
	
	public ActiveInactiveFilter(ActivityLevel initialLevel) {
		this.currentLevel = initialLevel;
	}



	@Override
	public synchronized void redundancyStateChanged(RedundancyState newState) {
		ActivityLevel prevLevel = currentLevel;
		currentLevel = newState.getActivityLevel();
		
		// Example: Hot to Active calls transitionToActive, and Cold to Warm calls neither, since
		// both count as inactive. The method is synchronized so that two concurrent changes cannot
		// both read the same previous level.
		if(prevLevel != ActivityLevel.Active  &&
		   currentLevel == ActivityLevel.Active) {
			transitionToActive(newState);
		}
		
		if(prevLevel == ActivityLevel.Active &&
		   currentLevel != ActivityLevel.Active) {
			transitionToInactive(newState);
		}		
	}
	
	
	@Override
	public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus) { }
	
	public abstract void transitionToActive(RedundancyState newState);
	public abstract void transitionToInactive(RedundancyState newState);
}
