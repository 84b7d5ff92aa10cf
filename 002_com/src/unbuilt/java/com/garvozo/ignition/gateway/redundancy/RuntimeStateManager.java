package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.Serializable;

/**
 * Forwards runtime state between the local and remote gateways. Providers pair with their remote
 * counterparts through getId, so both gateways must register providers with identical IDs.
 * postRuntimeUpdate addresses updates by that same ID string, so it must match a registered
 * provider's getId.
 */
public interface RuntimeStateManager {

	/***************************************************************************
	 * Register a new runtime provider to receive updates about remote provider
	 * state and to receive notifications of new updates received by the same
	 * provider on the remote system.
	 *
	 * @param provider The RuntimeStateProvider who will be provided with information
	 * 				   from the remote counterpart.
	 */
	public void registerRuntimeProvider(
			RuntimeStateProvider provider);

	/***************************************************************************
	 * Unregister this provider from the Manager.
	 *
	 * @param provider The RuntimeStateProvider to remove from the Manager.
	 */
	public void unregisterRuntimeProvider(
			RuntimeStateProvider provider);

	/***************************************************************************
	 * Post new state information to be forwarded to the remote provider.
	 *
	 * If you're using these updates to modify historical state information
	 * (that is, the updates represent a set of operations applied over time to
	 * an object), then only include TRANSIENT state in the provided state
	 * object.  That is, provide the delta that is applied to the current known
	 * state, not the new complete state.
	 *
	 * @param providerID The id of the provider sending the update to the remote
	 * 					 counterpart.
	 * @param update The new state
	 */
	public void postRuntimeUpdate(
			String providerID,
			Serializable update);


}
