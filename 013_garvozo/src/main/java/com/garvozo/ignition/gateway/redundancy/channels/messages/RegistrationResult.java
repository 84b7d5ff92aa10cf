/*
 * Holds the serializable reply to a peer registration: the session id, the peer's node info, the
 * activity level requested of the backup and a quality code. The success constructor sets the code
 * to Good and records the master start time. The failure constructor takes the failure code
 * instead and leaves the start time at 0. Fields are set only in the constructors and read through
 * the getters.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

import java.io.Serializable;
import java.util.UUID;

public class RegistrationResult implements Serializable {
	/**
	 * A fixed version keeps serialized replies readable on the peer while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	UUID sessionId;
	QualityCode result;
	NodeInfo peerInfo;
	ActivityLevel requestedLevel;
	/**
	 * 0 means no start time was given, and failure results always keep this value.
	 */
	long masterStartTime = 0;

	public RegistrationResult(UUID sessionId, NodeInfo info, ActivityLevel backupLevel, long masterStartTime) {
		this.sessionId = sessionId;
		peerInfo = info;
		requestedLevel = backupLevel;
		this.masterStartTime = masterStartTime;
		result = QualityCode.Good;
	}

	/**
	 * Putting the failure code first in the parameter list is what tells this overload apart from
	 * the success constructor.
	 */
	public RegistrationResult(QualityCode failure, UUID sessionId, NodeInfo info, ActivityLevel backupLevel) {
		this.sessionId = sessionId;
		peerInfo = info;
		requestedLevel = backupLevel;
		result = failure;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public NodeInfo getPeerInfo() {
		return peerInfo;
	}

	public QualityCode getResult() {
		return result;
	}

	public ActivityLevel getRequestedLevel() {
		return requestedLevel;
	}

	public long getMasterStartTime() {
		return masterStartTime;
	}

	@Override
	public String toString() {
		return String.format("RegistrationResult [sessionId=%s, result=%s, peerInfo=%s, requestedLevel=%s, masterStartTime=%s]",
				sessionId, result, peerInfo, requestedLevel, masterStartTime);
	}
}
