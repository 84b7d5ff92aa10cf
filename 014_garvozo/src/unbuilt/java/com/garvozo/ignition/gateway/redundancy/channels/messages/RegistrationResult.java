/*
 * Serializable reply to a registration. The four-argument constructor makes a success with session
 * id, peer info, requested level and master start time, marked Good. The other two constructors
 * make a failure holding only a quality code.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

import java.io.Serializable;
import java.util.UUID;

public class RegistrationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    UUID sessionId;
    QualityCode result;
    NodeInfo peerInfo;
    ActivityLevel requestedLevel;
    long masterStartTime = 0;

    public RegistrationResult(UUID sessionId, NodeInfo peerInfo, ActivityLevel requestedLevel, long masterStartTime) {
        this.sessionId = sessionId;
        this.peerInfo = peerInfo;
        this.requestedLevel = requestedLevel;
        this.masterStartTime = masterStartTime;
        this.result = QualityCode.Good;
    }

    /**
     * On failure, requestedLevel stays null and masterStartTime stays 0, so callers should check
     * getResult before reading the other values.
     */
    public RegistrationResult(QualityCode failure) {
        this.sessionId = null;
        this.peerInfo = null;
        this.result = failure;
    }

    public RegistrationResult(String errResult) {
        // The error text is attached to Bad_Failure through derive, giving a failure code that
        // carries the message.
        this(QualityCode.Bad_Failure.derive(errResult));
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
