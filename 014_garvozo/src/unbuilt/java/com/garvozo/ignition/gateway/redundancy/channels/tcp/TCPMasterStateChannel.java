package com.garvozo.ignition.gateway.redundancy.channels.tcp;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.RuntimeStateSynchronizer;
import com.garvozo.ignition.gateway.redundancy.channels.messages.ActivityLevelMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.ActivityLevelRequestMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.CurrentDBVersionMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.CurrentStateMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.IncompatibleStateMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;
import com.garvozo.ignition.gateway.redundancy.channels.messages.ModuleInfoMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.NodeInfoMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfoMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.SystemMapMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.SystemUpdateMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.TimeMessage;
import com.garvozo.ignition.gateway.redundancy.state.StateManager;
import com.garvozo.ignition.gateway.redundancy.state.SystemStateManager;
import com.garvozo.ignition.gateway.redundancy.state.SystemStateRestoreInfo;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.ProtocolException;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.web.models.SystemMap;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.List;

/**
 * Server-side connection manager that deals directly with a backup client connected to a socket. Unlike client channels,
 * the socket for this channel is one that was accepted by the master.
 */
public class TCPMasterStateChannel extends AbstractTCPChannel {
	
	/**
	 * Milliseconds (30 seconds) during which a pending request for the peer to become Active holds
	 * the acting recovery mode at Manual.
	 */
	private static int PEER_STATE_REQUEST_TIMEOUT = 30000;
		
	private SystemStateManager sysMgr = null;
	private ChannelPurpose purpose = ChannelPurpose.MONITOR;
	private RecoveryMode recoveryMode = RecoveryMode.Manual;
	private RecoveryMode actingRecoveryMode = RecoveryMode.Manual;
	/**
	 * Absolute wall-clock deadline; 0 means no request is pending, so it is always in the past.
	 */
	private long peerStateRequestTimeout = 0;
	
	public TCPMasterStateChannel(GatewayContext context, StateManager owner, RuntimeStateSynchronizer rtSyncher,  
		SystemStateManager sysMgr, Socket s, int failureTimeout, RecoveryMode recoveryMode) {
			
		super(context, owner, rtSyncher, failureTimeout);
		this.sysMgr = sysMgr;
		this.recoveryMode = recoveryMode;
		this.actingRecoveryMode = recoveryMode;
		setSocket(s);
		
	}
	
	@Override
	protected String getLoggerName() {
		return super.getLoggerName() + ".MasterTCPChannel";
	}
	
	protected SystemStateManager getStateManager() { return sysMgr; }
	
	public boolean isMonitoringChannel() { return purpose == ChannelPurpose.MONITOR; }

	/**
	 * Settings are applied only while the channel monitors; once it has switched to a state
	 * transfer, its raised 120 second timeout must not be lowered.
	 */
	public void updateSettings(RedundancySettings settings) {
		synchronized (this) {
			if (purpose == ChannelPurpose.MONITOR) {
				setFailureTimeout(settings.getFailoverTimeout());
				setRecoveryMode(settings.getMasterRecoveryMode());
			}
		}
		
	}
	
	
	protected void setSocketTimeout(int value) {
		try {
			getSocket().setSoTimeout(value);
		} catch (Exception e) {
			getLogger().error(String.format("Error setting socket timeout to value '%d'", value), e);
		}
	}

	/**
	 * Set the current recovery mode of this channel. This relates to the redundancy configuration recovery mode,
	 * and also resets the acting recovery mode to it.
	 * @param mode
	 */
	protected void setRecoveryMode(RecoveryMode mode) {
		
		// On a transition into "Automatic" recovery, request that the backup become "Cold".
		
		boolean mustRequest = recoveryMode != mode && mode == RecoveryMode.Automatic;
		
		// Both fields are reset, which also cancels any Manual override from a pending Active
		// request.
		recoveryMode = mode; 
		actingRecoveryMode = mode;
		
		if (mustRequest)
			requestPeerActivityLevel(ActivityLevel.Cold);
		
	}
	
	public RecoveryMode getRecoveryMode() { return actingRecoveryMode; }

	
	/**
	 * Request a change in activity level for the peer. While a request for the peer to become "Active" is pending,
	 * the "acting" recovery mode is treated as "Manual".
	 */
	public void requestPeerActivityLevel(ActivityLevel level) {
		if (level == ActivityLevel.Active) {
			
			// We are requesting that the peer become Active. Set the acting Recovery Mode to "Manual" until the request times out.
			
			actingRecoveryMode = RecoveryMode.Manual;
			// With the 30000 ms constant, a request made at time T keeps getResponseForPeerState()
			// from asking the Active backup to go Cold until T + 30000.
			peerStateRequestTimeout = System.currentTimeMillis() + TCPMasterStateChannel.PEER_STATE_REQUEST_TIMEOUT;
			
		} else
			actingRecoveryMode = recoveryMode;
		
		// Any level other than Active is sent as a Cold request.
		queuePushMessage(new ActivityLevelRequestMessage(level == ActivityLevel.Active ? ActivityLevel.Active : ActivityLevel.Cold));
	}
	
	@Override
	protected void runProtocol() throws Exception {
				
		try {
			
			while (!isStopped() && isConnected())
				expectMessage();
				
		} catch (IOException ex) {
			// Closing the socket from shutdown() makes the blocking read throw, so an IOException
			// after stop is expected and only logged at debug.
			if (isStopped())
				getLogger().debug("Exception received while shutting down the server channel. This is likely a normal error expected after closing the socket.", ex);
			else 
				getLogger().info("Error occurred while communicating with backup client. Client has likely become unavailable.", ex);
		}
		
	}


	@Override
	protected void _handleMessage(Message msg) throws Exception {
		
		switch (msg.getMsgId()) {
		
			// PING 
			case 1:				
				// A pending pushed message replaces the OK reply, so each ping carries at most one
				// reply.
				if (!sendPushIfApplicable())
					sendMessage(MSG_OK);
				break;
							
			// Indicates the client wishes to disconnect
			case 2:									
				getLogger().info("Client is disconnecting.");				
				shutdown();
				break;
			
			// The client wishes to know what time it is on the master
			case 5:
				sendMessage(new TimeMessage());
				break;
				
			// The client wishes to know when the master became active
			case 6:
				long startTime = getOwner().getActiveStartTime();
				getLogger().info(String.format("Reporting master start time of %s", new Date(startTime)));
				sendMessage(new TimeMessage(startTime));
				break;
							
			// Client is confirming to us that it is alive
			case 7:							
				setChannelState(ChannelState.CONNECTED);
				sendMessage(MSG_OK);							
				break;
			
			// Acknowledged with a plain OK
			case 20:
				sendMessage(MSG_OK);
				break;
							
			// Peer activity level or current state update
			case 50:
			case 150:
							
				// If no peer info is known yet, the update is dropped but a reply is still sent
				// below.
				NodeInfo peerInfo = getPeerInfo();
				if (peerInfo != null) 
				{
					int newSessionCnt = peerInfo.getSessionCount();
					ActivityLevel newLevel = peerInfo.getActivityLevel();
					ProjectState newProjState = peerInfo.getProjectState();
					if (msg instanceof ActivityLevelMessage) {
						newLevel = ((ActivityLevelMessage)msg).getLevel();
					} else if (msg instanceof CurrentStateMessage) {
						CurrentStateMessage cmsg = (CurrentStateMessage)msg;
						newSessionCnt = cmsg.getSessionCount();
						newLevel = cmsg.getLevel();
						newProjState = cmsg.getProjState();
					}
						
					// A new NodeInfo is published only when session count, activity level or
					// project state actually changed, to avoid needless updates.
					if (newSessionCnt != peerInfo.getSessionCount() || newLevel != peerInfo.getActivityLevel()
							|| newProjState != peerInfo.getProjectState())	{					
						
						// Copying the current peer info and then updating it leaves the object
						// held by getPeerInfo() unchanged.
						NodeInfo newInfo = new NodeInfo(peerInfo);
						newInfo.setActivityLevel(newLevel);
						newInfo.setSessionCount(newSessionCnt);
						newInfo.setProjectState(newProjState); 
						updatePeerInfo(newInfo);
						
					}					
				}		
				if (!sendPushIfApplicable())
					sendMessage(getResponseForPeerState());		
				
				break;
				
			case 75:
								
				ModuleInfoMessage modInfoMsg = (ModuleInfoMessage)msg;				
				boolean compatible = modInfoMsg.isCompatibleWith(getContext().getModuleManager().getModules(), getLogger());
				if (compatible)
					sendMessage(MSG_OK);
				else {
					getLogger().info("Backup node's module manifest is incompatible with the master's. A full backup will be performed. Value: " + modInfoMsg.toString());
					// An incompatible module set is answered with the restore reply, which leads
					// the backup to request a full restore.
					sendMessage(MSG_VERSION_BAD_RESTORE);
				}
				break;
			
			case 76:
				
				SystemMap other = ((SystemMapMessage)msg).getMap();
				if (other != null) 
					updatePeerSystemMap(other);
				
				// The reply carries this node's map and resets it, so each exchange sends only
				// what was collected since the last one.
				sendMessage(new SystemMapMessage(getAndResetMyMap()));
				break;
				
			case 100:
			
				CurrentDBVersionMessage cvMsg = (CurrentDBVersionMessage)msg;
				handleConfigVersionCheck(cvMsg);				
				break;		

			case 105:
				updatePeerInfo(((NodeInfoMessage)msg).getData());			
				sendMessage(getResponseForPeerState());				
				break;
				
			case 106:
				sendMessage(new NodeInfoMessage(getThisNodeInfo()));
				break;
			
			// 109 requests a full restore, 108 a data-only restore
			case 108:
			case 109:
				handleRestore(msg.getMsgId() == 109);
				break;
				
								
			case 151:
				
				ActivityLevelRequestMessage alr = (ActivityLevelRequestMessage)msg;
				ActivityLevel requested = alr.getLevel();				
				sendMessage(MSG_OK);
				getLogger().debug(String.format("Backup node as requested that we become '%s'. Will initiate a transfer of backup node to the opposite state.", requested));
				// The backup is asked to take the opposite level: a request for this node to be
				// Active makes the backup Cold, any other request makes it Active.
				getContext().getRedundancyManager().requestPeerActivityLevel(requested == ActivityLevel.Active ? ActivityLevel.Cold : ActivityLevel.Active);
				break;
			
			// Runtime state synchronization messages
			case 300:
			case 301:
			case 310:					
			case 311:
				handleRuntimeStateMessage(msg);
				break;

				
			// An error message (200) goes out before the exception so the client learns why the
			// channel ends.
			default:
				sendMessage(new Message(200));
				throw new ProtocolException(String.format("Unknown message id '%d' received", msg.getMsgId()));
				
		}
		
		
	}
	
	protected Message getResponseForPeerState() { 

		Message ret = MSG_OK;
				
		Version master = getThisNodeInfo().getVersion();
		// Precondition: getPeerInfo() must not be null here; both callers reach this with peer
		// info already set.
		Version backup = getPeerInfo().getVersion();
		
		// Master and backup must be on compatible platform versions.
		if (backup == null || !areVersionsCompatible(master, backup)) {			
			getLogger().info(String.format("The backup node's platform version '%s' is incompatible with the master's version '%s'", master, backup));
			ret = new IncompatibleStateMessage(getThisNodeInfo().getActivityLevel(), getThisNodeInfo().getSessionCount());
		}
		
		// Even if we have compatible platform versions, we may want the backup node to become non-active.
		if (ret == MSG_OK) {			
		
			if (getPeerInfo().getActivityLevel() == ActivityLevel.Active) {				
				
				// Even while this node is Active, the Cold request is held back until the 30
				// second window of a pending Active request has passed; Automatic recovery ignores
				// that window.
				if ((getThisNodeInfo().getActivityLevel() == ActivityLevel.Active && peerStateRequestTimeout < System.currentTimeMillis()) || getRecoveryMode() == RecoveryMode.Automatic) {
					getLogger().debug("Backup node's activity level is 'Active', and the master is currently active or the recovery mode is set to 'Automatic'. Sending a request for backup to become non-active.");
					ret = new ActivityLevelRequestMessage(ActivityLevel.Cold);					
				}	
			}

		}
	
		// If all looks well, then our session count might need an adjustment		
		if (ret == MSG_OK && (getThisNodeInfo().getSessionCount() != getContext().getGatewaySessionManager().getSessionCount())) {
			getThisNodeInfo().setSessionCount(getContext().getGatewaySessionManager().getSessionCount());
			ret = new CurrentStateMessage(getThisNodeInfo().getActivityLevel(), getThisNodeInfo().getSessionCount());
		}
			
		return ret;
	}
	
	protected boolean areVersionsCompatible(Version master, Version backup) {
		
		boolean allowDev = true;
		
		// allowDev is always true, so a dev build on either side always counts as compatible;
		// otherwise build numbers must match exactly.
		return (allowDev && (master.isDev() || backup.isDev())) || master.getBuildNumber() == backup.getBuildNumber();
	}
	

	/** Check backup node's version of the configuration. If it's out of date, send an update or restore message, otherwise
	 * send MSG_VERSION_OK.
	 */
	protected void handleConfigVersionCheck(CurrentDBVersionMessage cvMsg) throws Exception {

		Message toSend = null;
				
		if (getLogger().isTraceEnabled())
			getLogger().trace(String.format("Performing %s backup node version check. Backup node version: [%s/%s] Our version: [%s/%s]", 
					cvMsg.getInfoOnly() ? "info only" : "full",
					cvMsg.getVersionUID(), cvMsg.getVersionRevision(), getStateManager().getSystemUID(), getStateManager().getCurrentRevision()));		
		
		
		// A different system UID means revision history cannot be compared, so only a restore can
		// bring the backup in line.
		if (!TypeUtilities.equals(cvMsg.getVersionUID(), getStateManager().getSystemUID())) {
			getLogger().info(String.format("Backup node is out of date, UID mismatch - backup uid: '%s', master uid: '%s'", 
					cvMsg.getVersionUID(), getStateManager().getSystemUID()));
			toSend = MSG_VERSION_BAD_RESTORE;
		} else {
		
			List<StateUpdateTask> tasks = getStateManager().getNextUpdateTasks(cvMsg.getVersionRevision());					
			if (tasks != null && tasks.size() != 0) {				
				
				// OUT_OF_DATE as the first task means the backup's revision is older than the
				// master keeps, so incremental updates are impossible.
				if (tasks.get(0) == StateUpdateTask.OUT_OF_DATE) {
					getLogger().info("Backup node is out of date - revision is not available on master node, so data-only restore will be performed.");
					toSend = MSG_VERSION_BAD_RESTORE;
				} else {
				
					if (getLogger().isDebugEnabled())
						getLogger().debug(String.format("Backup node is out of date, %d revisions starting at '%d' will be sent.", tasks.size(), tasks.get(0).getRevision()));
					// For an info-only check, only the starting revision is sent and the task list
					// is left out.
					toSend = new SystemUpdateMessage(tasks.get(0).getRevision(), cvMsg.getInfoOnly() ? null : tasks);
					
				}
			} else {
				
				getLogger().trace("Backup node version is OK.");
				toSend = MSG_VERSION_OK;
				
			}
		}
		
		sendMessage(toSend);
		
		// If this version check failed, mark the peer project state as "OutOfDate" 
		if (toSend == MSG_VERSION_BAD_RESTORE) {
			NodeInfo inf = getPeerInfo();
			if (inf != null) {
				inf.setProjectState(ProjectState.OutOfDate);
				updatePeerInfo(inf);
			}
		}
		
		
	}
	

	/**
	 * A client is requesting a system restore. Here we'll attempt to fetch the correct file
	 * and send it to the client.
	 * @param full
	 * @throws Exception
	 */
	protected void handleRestore(boolean full) throws Exception {
		
		getLogger().info(String.format("System restore initiated by backup node. System will provide a '%s' restore file.", full ? "full" : "data-only"));

		// A system transfer takes much longer, so the failure and socket timeouts are raised.
		getLogger().debug(String.format("Channel is being used for a system transfer, failure timeout will be adjusted to %d ms.", 120000));
		// purpose, failure timeout and socket timeout change under the same lock as
		// updateSettings, so a settings update cannot undo the raised 120000 ms timeouts halfway.
		synchronized (this) {
			purpose = ChannelPurpose.STATEXFER;
			setFailureTimeout(120000);
			setSocketTimeout(120000);
		}
		
		// Lets the verify-health method know we've established a connection and it's time to go.
		setChannelState(ChannelState.CONNECTED);
		
		SystemStateRestoreInfo info = getStateManager().getSystemRestoreInfo(full);
		RestoreInfoMessage header = new RestoreInfoMessage();
		if (info != null) {

			header.setRestoreSize(info.getSize());
			header.setMd5Checksum(info.getChecksum());	
			header.setUid(info.getUid());
			sendMessage(header);
			// After a non-empty file is streamed, the channel is shut down; the client reads until
			// the stream ends, so the close marks the end of the data.
			if (info.getSize() > 0) {
				copyStream(info.getStateStream(), getOutStream());
				getOutStream().flush();			
				shutdown();
			}
		} else {
			// When no restore file is available, MSG_ERROR is sent; the client then reports that
			// the master could not provide the update.
			sendMessage(MSG_ERROR);
		}
		
	}
	
	
	@Override
	public boolean verifyHealth() {
		
		boolean ret = super.verifyHealth();
		if (!ret) {
			// A channel that has passed its failure timeout shuts itself down rather than waiting
			// for the caller.
			getLogger().warn(BundleUtil.get().getStringLenient("Redundancy.Errors.FailureTimeoutExceeded"));
			shutdown();
		}
		return ret;
		
	}
	
	protected enum ChannelPurpose {
		MONITOR,
		STATEXFER,
	}
	
	
}
