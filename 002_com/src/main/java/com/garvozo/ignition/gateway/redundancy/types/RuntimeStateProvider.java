package com.garvozo.ignition.gateway.redundancy.types;

import java.io.Serializable;

/***************************************************************************
 * This is one of several runtime state providers for a particular named
 * runtime. The state provider must have an ID identical to its counterpart
 * on the remote gateway and it must implement the state-handling methods of
 * this interface in order to exchange data with the remote counterpart.
 * 
 *
 */
public interface RuntimeStateProvider
{
	/***************************************************************************
	 * Get the ID of the RuntimeStateProvider.  This is needed to distinguish
	 * all possible state providers so that the counterpart on each side is
	 * correctly matched up.
	 * 
	 * @return String
	 */
	public String getId();
	
	/***************************************************************************
	 * This method is required to provide a Serializable state formatted in
	 * such a way that it can be sent to the remote provider and used to bring
	 * the remote provider up to the current state of this provider.
	 * 
	 * @return The full state for this provider.
	 */
	public Serializable getFullState();
	
	/***************************************************************************
	 * This method supplies the provider with a full runtime state of the
	 * remote provider so that he may bring this one up to the current state.
	 * 
	 * @param fullState The full state information from the remote provider.
	 */
	public void setFullState(Serializable fullState);
	
	/***************************************************************************
	 * This method receives notifications about runtime state changes that occur
	 * on the remote end of this interface's counterpart.
	 * 
	 * @param modifiedState Serializable modified information about the 
	 *                      counterpart's state.
	 */
	public void updateState(Serializable modifiedState);
}
