package com.garvozo.ignition.gateway.redundancy.services;

import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateSynchronizationService;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Remote service between the two redundant nodes over the gateway network. Each method runs on the
 * peer, so argument and return types must serialize.
 */
@ServiceDescription(name = "Redundancy Service", 
					description = "Handles gateway redundant node messages over the Gateway Network")
public interface GatewayRedundancyService extends StateSynchronizationService {
	/**
	 * Registers a backup node on the master.
	 *
	 * @param serviceTargetId
	 * @param peerInfo
	 * @return A response object containing the result of the registration, the session id, and the peer's info.
	 */
	@ServiceDescription(description = "Registers a backup node on the master")
	RegistrationResult registerPeerNode(ServerId serviceTargetId, NodeInfo peerInfo);

	/**
	 * Updates a node on the backup with information about itself
	 * 
	 * @param masterSession
	 * @param masterInfo
	 */
	@ServiceDescription(description = "Sends session data to the peer")
	void updatePeerInformation(UUID masterSession, NodeInfo masterInfo);

	/**
	 * Requests that the backup match another node's activity level
	 * 
	 * @param masterSession
	 * @param requestedLevel
	 * @return QualityCode
	 */
	@ServiceDescription(description = "Requests a specified activity level on the peer")
	QualityCode requestActivityLevel(UUID masterSession, ActivityLevel requestedLevel);

	/**
	 * Sends a gateway backup file to the backup node
	 * 
	 * @param gwbkFile
	 * @param restoreInfo
	 * @param moduleType
	 * @throws Exception
	 */
	@FileStream(filePathField=0)
	@Queue(queue="longWaitQueue", dispatch="send")
	@ServiceDescription(description = "Sends a gateway backup file to the redundant backup")
	public void streamGwbk(String gwbkFile, RestoreInfo restoreInfo, String moduleType) throws Exception;

	/**
	 * Requests the gateway to send a list of modules
	 */
	@ServiceDescription(description = "Triggers the peer to send modules")
	public void requestModules(String moduleType);

	/**
	 * Delivers modules to the gateway
	 *
	 * @param moduleFile
	 * @param moduleType
	 * @param moduleFilenames
	 * @param moduleNames
	 * @param installDir
	 */
	@FileStream(filePathField = 0)
	@Queue(queue = "longWaitQueue", dispatch="post")
	@ServiceDescription(description = "Streams modules to the peer")
	public void deliverModules(String moduleFile, String moduleType, List<String> moduleFilenames, List<String> moduleNames,
							   String installDir, String targetVersion);


	/**
	 * Returns the session id the peer currently shares with this node.
	 */
	@ServiceDescription(description = "Retrieves shared session id from peer")
	public UUID retrieveSessionId();

	/**
	 * Tells the peer node to synchronize its gateway network certificates using the passed in snapshots
	 *
	 * @param trustDigest
	 * @return the gateway network trust list differences
	 */
	@ServiceDescription(description="Triggers the master to synchronize its gateway network certificates to the backup")
	AbstractStateManager.GatewayNetworkTrustListManagerDiffs requestSyncCertificates(AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots trustDigest);

	/**
	 * Tells the peer node to request its gateway network certificates for synchronization
	 *
	 * @param trustListType - the trust list manager type to sync from to the peer, null to sync all peer trust lists
	 */
	@ServiceDescription(description="Triggers the backup to request synchronization of its gateway network certificates")
	public void requestSyncCertificates(AbstractStateManager.@Nullable TrustListManagerType trustListType);

	/**
	 * @return string of the current lifecycle state of each module
	 */
	@ServiceDescription(description="Gets the current lifecycle state of each module")
	public String getModuleLifecyclesJson();

	/**
	 * Handles a one-shot message sent from the peer node
	 *
	 * @param senderName
	 * @param message
	 */
	@ServiceDescription(description = "Handles a one-shot message sent from the peer node")
	void handleOneShotMessage(String senderName, RedundancyMessage<?> message) throws Exception;

	/**
	 * Reports an error that occurred to the active node when a sync operation fails on the passive node
	 *
	 * @param nodeId
	 * @param errorMessage
	 */
	@ServiceDescription(description = "Reports an error to the active node when a sync operation fails on the inactive node")
	void reportSyncError(String nodeId, String errorMessage);

	/**
	 * Clears the most recent sync error that occurred on the passive node
	 *
	 * @param nodeId
	 */
	@ServiceDescription(description = "Clears the most recent sync error that occurred on the inactive node")
	void clearSyncError(String nodeId);

	/**
	 * Retrieves the local configuration files from the peer node
	 *
	 * @return the data containing the local files
	 */
	@ServiceDescription(description = "Retrieves local config files from the peer node")
	public byte[] getLocalFiles() throws IOException;

	/**
	 * Delivers the local configuration files to the peer node.
	 *
	 * @param localFiles
	 */
	@ServiceDescription(description = "Delivers local config files to the peer node")
	public void deliverLocalFiles(byte[] localFiles) throws IOException;
}
