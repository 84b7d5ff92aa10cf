/*
 * Lists the remote calls one redundant gateway makes on its peer, in addition to the state
 * synchronization calls it inherits. registerPeerNode returns a RegistrationResult holding a
 * session id, and updatePeerInformation and requestActivityLevel take a session id. The two
 * file-carrying calls mark their first parameter as the file to stream and run on "longWaitQueue";
 * streamGwbk uses "send" dispatch and deliverModules uses "post". requestModules and
 * deliverModules both pass a requestedBy string.
 */
package com.garvozo.ignition.gateway.redundancy.services;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateSynchronizationService;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.util.UUID;

 /**
 * This is the service interface used to send and receive inter-gateway
 * messages using the Gateway Area Network.
 */
@ServiceDescription (
    name = "Redundancy Service",
    description = "Handles gateway redundant node messages over the Gateway Network"
)
public interface GatewayRedundancyService extends StateSynchronizationService {
    
    @ServiceDescription(
        description="Registers a backup node on the master"
    )
    public RegistrationResult registerPeerNode(ServerId peerId, NodeInfo peerInfo);

    @ServiceDescription(
        description="Sends session data to the peer"
    )
    public void updatePeerInformation(UUID sessionId, NodeInfo peerInfo);
  
    @ServiceDescription(
        description="Requests a specified activity level on the peer"
    )
    public QualityCode requestActivityLevel(UUID sessionId, ActivityLevel level);
  
    // filePathField = 0 refers to tempFilePath; restoreInfo travels with it as an ordinary
    // argument.
    @FileStream(filePathField = 0)
    @Queue(
        dispatch = "send",
        queue = "longWaitQueue"
    )
    @ServiceDescription(
        description="Sends a gateway backup file to the redundant backup"
    )
    public void streamGwbk(String tempFilePath, RestoreInfo restoreInfo) throws Exception;
  
    @ServiceDescription(
        description="Triggers the peer to send modules"
    )
    public void requestModules(String requestedBy);
  
    // As with streamGwbk, parameter 0 (tempFilePath) names the file to stream, but dispatch is
    // "post" and the method declares no checked exception.
    @FileStream(filePathField = 0)
    @Queue(
        dispatch = "post",
        queue = "longWaitQueue"
    )
    @ServiceDescription(
        description="Streams modules to the peer"
    )
    public void deliverModules(String tempFilePath, String requestedBy);
  
    @ServiceDescription(
        description="Retrieves shared session id from peer"
    )
    public UUID retrieveSessionId();
}
