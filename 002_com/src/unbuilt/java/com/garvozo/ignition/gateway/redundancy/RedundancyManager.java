package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.web.models.SystemMap;

import java.io.Serializable;

/**
 * The RedundancyManager coordinates this gateway with its redundant peer.
 *
 * Anything that wishes to change its behavior based on the reported redundancy
 * state can register a RedundancyStateListener, which will be notified of
 * any state changes as they occur.
 *
 */
public interface RedundancyManager {
	
	/***************************************************************************
	 * Get the current redundancy state.
	 *
	 * @return The current RedundancyState of this Gateway instance.
	 */
	public RedundancyState getCurrentState();
	
	
	/***************************************************************************
	 * Gets the current status of the redundancy connection between this node and
	 * its peer gateway.
	 *
	 * @return The current ClusterPeerConnectionStatus.
	 */
	public ClusterPeerConnectionStatus getPeerConnectionStatus();
	
	/***************************************************************************
	 * Is redundancy enabled at all? If the node role is set to Independent, then
	 * no redundancy is enabled.
	 * 
	 * @return True if redundancy is at all enabled; false if the local node is
	 *         acting as an independent gateway.
	 */
	public boolean isRedundancyEnabled();

	/***************************************************************************
	 * Is the local node currently acting in an ACTIVE capacity?  If redundancy
	 * is disabled, then this always returns true.
	 *
	 * @return True iff the local node is currently ACTIVE.
	 */
	public boolean isActive();
	
	/***************************************************************************
	 * Is the local node operating as a Master? If redundancy is disabled, then
	 * this returns true.
	 * 
	 * @return True iff the local node is a Master or explicitly independent.
	 */
	public boolean isMaster();
	
	/***************************************************************************
	 * Request the redundancy manager take responsibility for operation in the
	 * absence of the peer gateway.
	 */
	public void requestResponsibility();
	
	/***************************************************************************
	 * If the local node is acting as Master, get the time at which it became
	 * master.
	 *
	 * @return The time (in ms since January 1, 1970) at which this node assumed
	 *         the role of Master; NULL if not Master.
	 */
	public Long getMasterStartTime();
	
	
	/***************************************************************************
	 * Register the given listener to receive updates when there is a change in
	 * the redundancy state of this node.
	 *
	 * @param listener The RedundancyStateListener to add to the list of state
	 *                 change listeners.
	 * @see RedundancyStateListener
	 */
	public void addRedundancyStateListener(RedundancyStateListener listener);
	
	/***************************************************************************
	 * Remove the given listener from the list of registered listeners so that
	 * it no longer receives notification of changes to the redundancy state.
	 * 
	 * @param listener The RedundancyStateListener to remove from the list of
	 *                 state change listeners.
	 */
	public void removeRedundancyStateListener(RedundancyStateListener listener);

	/***************************************************************************
	 * Register the given MessageReceiver to be notified of any Cluster Messages
	 * of the given type.
	 *
	 * @param msgType The Cluster Message Type (or Class) to listen for
	 * @param listener The MessageReceiver to inform of new messages
	 */
	public void addMessageReceiver(String msgType, MessageReceiver listener);

	/***************************************************************************
	 * Remove the given listener from the list of interested Cluster Message
	 * listeners.
	 *
	 * @param msgType The Cluster Message Type (or class) to listen for
	 * @param listener The MessageReceiver to de-register from the cluster
	 */
	public void removeMessageReceiver(String msgType, MessageReceiver listener);
	
	/***************************************************************************
	 * Request execution of a task to be run on both peer gateways (the current
	 * node and the other node).
	 * The response will be any local response that this node generates.
	 * 
	 * @param taskID The String id of the task to execute.
	 * @param params The Serializable parameters used during the execution of the
	 *               given task on each node.
	 * @return A Serializable response from the local execution of this task.
	 * @throws Exception If the operation fails
	 */
	public Serializable executeTask(
			String taskID,
			Serializable params)
	throws Exception;
	
	/***************************************************************************
	 * Request execution of a task on both peer gateways, optionally blocking
	 * until it has been sent to the remote node.
	 *
	 * @param taskID A string identifying the task to be executed
	 * @param params A Serializable containing task parameters
	 * @param blocking Whether to block until the operation is successfully sent
	 * 				   to the remote node. If you're looking to make a guarantee
	 * 				   of delivery to the remote node, this is it.
	 * @return The task response.
	 * @throws Exception If the operation fails
	 */
	public Serializable executeTask(
			String taskID,
			Serializable params,
			boolean blocking)
	throws Exception;
	
	/***************************************************************************
	 * Request the given task be executed on both gateways, but take no action
	 * in response to responses from either side.  This is 'fire and forget'.
	 *
	 * @param taskID The task to execute
	 * @param params The Serializable parameters to send with the request
	 * @throws Exception If the operation fails
	 */
	public void postTask(
			String taskID,
			Serializable params)
	throws Exception;
	
	/***************************************************************************
	 * Perform the given task on each gateway.  Only the response created on the
	 * local Gateway is returned to the caller.
	 * 
	 * @param taskToRun The RedundantTask to execute.
	 * @return Whatever the RedundantTask wants to return.
	 * @throws Exception If the operation is unable to complete
	 */
	public Serializable executeTask(
			RedundantTask taskToRun) 
	throws Exception;

	/***************************************************************************
	 * Perform the given task on each gateway, optionally blocking until it has
	 * been sent to the remote node.
	 *
	 * @param taskToRun The RedundantTask to run on the remote and local nodes
	 * @param blocking Whether to block until the operation is successfully sent
	 *                 to the remote node. If you're looking to make a guarantee
	 *                 of delivery to the remote node, this is it.
	 * @return The task response.
	 * @throws Exception If the operation fails
	 */
	public Serializable executeTask (
			RedundantTask taskToRun,
			boolean blocking)
	throws Exception;
	
	/***************************************************************************
	 * Get an object that may be used to administer the forwarding of runtime
	 * state between the local and remote site.  This system consists of
	 * registered RuntimeStateProviders, which have a uniquely identifying ID
	 * so that they match up with their counterparts on the other gateway.
	 *
	 * @return The RuntimeStateManager for this Manager.
	 */
	public RuntimeStateManager getRuntimeStateManager();
	
	/***************************************************************************
	 * Shut down all connections and provider threads.  This essentially
	 * detaches this node from its cluster, so if that is not what you want to
	 * do, then don't call this.
	 */
	public void shutdown();
	
	
	/**
	 * Returns the configured redundancy values: node role, standby activity level, backup history
	 * level, master recovery mode, timing values, ports and addresses. These are the
	 * config-related members that getConfigLock is meant to guard. A caller reading several of
	 * them that must agree with each other should hold that lock across all the reads, so that an
	 * applySettings call cannot change them partway through.
	 */
	public RedundancySettings getSettings();
	
	/**
	 * Applies a new set of redundancy settings to this manager. The settings carry the node role,
	 * which decides whether redundancy is enabled at all and whether this node acts as master:
	 * Master and Independent both do, and only Backup does not. A role change can therefore alter
	 * what isRedundancyEnabled, isMaster and isActive report. The settings also carry the
	 * auto-detect HTTP flag and HTTP address list behind isAutoDetectHttp and getAllHttpAddresses.
	 * Updates should be made while synchronized on getConfigLock, so that values in use do not
	 * change over the course of an operation.
	 */
	public void applySettings(RedundancySettings settings);
	
	/***************************************************************************
	 * Get an object that can be used for synchronization when altering
	 * redundancy configuration options.  This lock should be synchronized upon
	 * when updating configuration to ensure in-use variables do not change
	 * over the course of an operation.
	 * 
	 * Note, this should NOT be locked upon for normal redundancy operations.
	 * It's only needed when config-related members are accessed.
	 * 
	 * @return The lock object to use to ensure consistency of configuration options.
	 */
	public Object getConfigLock();
	
	/***************************************************************************
	 * Should this system be auto-detecting HTTP addresses?
	 * 
	 * @return  True iff HTTP addresses should be auto-detected.
	 */
	public boolean isAutoDetectHttp();
	
	/***************************************************************************
	 * Get the list of HTTP address hosts that this manager is aware of.  This 
	 * may be either user-configured or automatically detected.  See 
	 * isAutoDetectHttp to determine if this group is auto-detected.
	 * 
	 * @return The HTTP address group used by this manager.
	 */
	public GatewayAddressGroup getAllHttpAddresses();
	
	/***************************************************************************
	 * Get the last system map returned by the remote site.
	 * 
	 * @return A system map reflecting the last successful remote message.
	 */
	public SystemMap getPeerSystemMap();

}
