package com.garvozo.ignition.gateway.clientcomm;

import java.io.Serializable;
import java.util.List;

/**
 * Looks up active ClientReqSession instances by scope or by public id, and sends notifications by
 * scope.
 */
public interface GatewaySessionManager {

	
	/**
	 * Returns a list of all sessions currently active in the system.
	 */
	List<ClientReqSession> findSessions();
	
	/**
	 * Finds and returns all active sessions with the specified scope.
	 */
	List<ClientReqSession> findSessions(int scope);
	
	/**
	 * Finds and returns the session with the given public id.
	 */
	ClientReqSession findSession(String publicId);
	
	/**
	 * Gets the total number of sessions currently active on this instance.
	 */
	public int getSessionCount();
	
	/**
	 * Send notification to a specific scope and event type.
	 */
	void sendNotification(int scope, String type, String msgId, Serializable param) throws Exception;

}
