package com.garvozo.ignition.gateway.redundancy.channels.tcp;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.Channel;
import com.garvozo.ignition.gateway.redundancy.channels.ChannelStateListener;
import com.garvozo.ignition.gateway.redundancy.channels.RuntimeStateSynchronizer;
import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;
import com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync.RTFullXFerMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync.RTSyncMessage;
import com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync.RTUpdateXFerMessage;
import com.garvozo.ignition.gateway.redundancy.state.StateManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.NotConnectedException;
import com.garvozo.ignition.gateway.redundancy.types.ProtocolException;
import com.garvozo.ignition.gateway.web.models.SystemMap;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.swing.event.EventListenerList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Defines core elements of a tcp channel that maintains redundant communication between two nodes.
 * Failure detection is handled by this base class, so the health check and failure timeout are
 * shared by every subclass.
 */
public abstract class AbstractTCPChannel extends Thread implements Channel {

	private static final String EXEC_OWNER_NAME = "RedundancyChannel";
	
	/** Base name of the logger. */
	private static final String BASE_LOG_NAME = "Redundancy.StateMonitoring.Channels";
	
	/** Time before we give up on succesfully transferring system data. */
	protected static final int SYSTEM_TRANSFER_FAILURE_TIMEOUT = 120000;	// 2 min
	
	/** An in-process counter incremented to define unique ids for different channels. */
	private static int channelCount = 0;
	
	private int STREAMOP_BLOCK_SIZE = 4096;
		
	/** Protocol responded OK with no error */
	public static Message MSG_OK = new Message(10);
	
	public static Message MSG_HANDSHAKE_HELLO = new Message(20);
	
	public static Message MSG_PING = new Message(1);
	
	public static Message MSG_GOODBYE = new Message(2);
	
	public static Message MSG_ERROR = new Message(4);
	
	public static Message MSG_REJECTED = new Message(3);
	
	public static Message MSG_VERSION_OK = new Message(101);
	
	public static Message MSG_VERSION_BAD_RESTORE = new Message(102);

	public static Message MSG_RT_SYNC_OK = new Message(301);
	
	private int channelId;
	
	protected boolean stopped = false;
	
	/** Socket used for master/backup communications. */
	protected Socket socket = null;
	
	/** Input stream from the socket. */
	protected InputStream inStream = null;
	
	/** Output stream to the socket. */
	protected OutputStream outStream = null;

	/** Tracks the last time we had activity that would indicate a live connection. */
	private long lastActivity = 0;
	
	private int failureTimeout = 0;
	
	private GatewayContext context;
	
	/** The owner state manager for this channel. */
	private StateManager owner;
	
	/** Logger used for channel error messages. */
	private Logger log;
		
	/** Logger used specifically for logging outbound traffic. Logging from here should be at the TRACE or DEBUG levels. */
	private Logger sendLog;

	/** Logger used specifically for logging inbound traffic. Logging from here should be at the TRACE or DEBUG levels. */
	private Logger readLog;
	
	private Exception lastError;
	
	// tracks whether we are currently connected
	private ChannelState state = ChannelState.UNSURE;
		
	private EventListenerList listenerList = new EventListenerList();
	
	/** Track messages we have to send. */
	private Queue<Message> pushQueue = new LinkedList<Message>();
	
	private NodeInfo peerInfo = null;
	
	private SystemMap peerMap = null;
	
	private SystemMap myMap = null;
	
	private NodeInfo myInfo = null;
		
	private RuntimeStateSynchronizer rtSyncher;
	
	// debug only
	protected Message debug_lastSentMsg;
	protected Message debug_lastRecvMsg;

	protected Meter sendMeter;
	protected Meter recvMeter;

	protected Timer msgProcTimer;
	
	/**
	 * Constructor. Sets up the channel loggers, id and metrics.
	 * @param owner
	 * @param failureTimeout
	 */
	protected AbstractTCPChannel(GatewayContext context, StateManager owner, RuntimeStateSynchronizer rtSyncher, int failureTimeout) {
		this.context = context;
		
		LogManager.getLogger(BASE_LOG_NAME);
		
		// setup the channel loggers
		log = LogManager.getLogger(getLoggerName());
		sendLog = LogManager.getLogger(log.getName() + ".Send");
		readLog = LogManager.getLogger(log.getName() + ".Receive");
		
		channelId = channelCount++;
		this.failureTimeout = failureTimeout;
		this.rtSyncher = rtSyncher;
		this.owner = owner;
		
		this.recvMeter = context.getMetricRegistry().meter("redundancy.tcp.receiveMeter");
		this.sendMeter = context.getMetricRegistry().meter("redundancy.tcp.sendMeter");
		this.msgProcTimer = context.getMetricRegistry().timer("redundancy.tcp.messageProcessTimer");
	}

	protected GatewayContext getContext() {
		return this.context;
	}
	
	protected StateManager getOwner() {
		return this.owner;
	}
	
	protected RuntimeStateSynchronizer getRuntimeSynchronizer() {
		return rtSyncher;
	}
	
	protected Logger getLogger() {
		return this.log;
	}
	
	protected Logger getReceiveLogger() {
		return readLog;
	}
	
	protected Logger getSendLogger() {
		return sendLog;
	}
	
	protected String getLoggerName() {
		return BASE_LOG_NAME;
	}
	
	@Override
	public long getLastActivity() {
		return lastActivity;
	}
	
	protected void touchLastActivity() {
		lastActivity = System.currentTimeMillis();
	}
	
	/**
	 * Allows subclasses to override the default failure timeout, should be in milliseconds.
	 * @param value
	 */
	protected void setFailureTimeout(int value) {
		getLogger().debug(String.format("Failure timeout set to '%d' for channel [id=%d].", value, channelId));
		this.failureTimeout = value;
	}
	
	protected int getFailureTimeout() {
		return failureTimeout;
	}
	
	@Override
	public boolean verifyHealth() {
		if (failureTimeout > 0 && System.currentTimeMillis() - getLastActivity() > failureTimeout)
			return false;
		
		return true;
	}
	
	@Override
	public NodeInfo getPeerInfo() {
		return peerInfo;
	}
	
	@Override
	public void updateThisNodeInfo(NodeInfo value) {
		this.myInfo = value;
	}
	
	protected NodeInfo getThisNodeInfo() {
		return myInfo;
	}
	
	/**
	 * Used internally to modify the peer info and notify listeners.
	 * @param info
	 */
	protected void updatePeerInfo(NodeInfo info) {
		if (!TypeUtilities.equals(peerInfo, info)) {
			peerInfo = info;
			
			if (info != null)
				getLogger().info("Peer node information has been updated: " + info.toString());
			
			if (peerMap != null) {
				if (info == null)
					peerMap.setClusterConnected(false);
				else {
					peerMap.setClusterConnected(true);
					peerMap.setActivityLevel(info.getActivityLevel());
				}
			}
			
			// if we're connected and the info changed, notify that the system activity level has changed
			// this activity level could relate to a newly obtained node info, or the change could be the
			// loss of the remote node info
			if (getChannelState() == ChannelState.CONNECTED)
				notifyChannelSituationChanged();
		}
	}
	
	@Override
	public SystemMap getPeerSystemMap() {
		return peerMap;
	}
	
	protected void updatePeerSystemMap(SystemMap map) {
		peerMap = map;
	}
	
	protected SystemMap getAndResetMyMap() {
		SystemMap ret;
		synchronized(this) {
			ret = myMap;
			myMap = null;
		}
		return ret;
	}
	
	protected void updateMyMap() {
		SystemMap map = context.getSystemMap();
		synchronized(this) {
			myMap = map;
		}
	}
	
	@Override
	public boolean isConnected() {
		return socket != null && inStream != null && outStream != null;
	}
	
	protected boolean isStopped() {
		return stopped;
	}
	
	public Exception getLastError() {
		return lastError;
	}
	
	protected void setLastError(Exception err) {
		this.lastError = err;
	}

	public ChannelState getChannelState() {
		return state;
	}
	
	/**
	 * Updates the current state of the channel. Typically this is set to UNSURE, CONNECTED, or DISCONNECTED.
	 * @param state
	 */
	protected void setChannelState(ChannelState state) {
		// don't allow null
		assert(state != null);
		
		if (this.state != state && !(state == ChannelState.UNSURE && this.state == ChannelState.DISCONNECTED)) {
			this.state = state;
			
			if (getLogger().isDebugEnabled())
				getLogger().debug(String.format("(id=%d) Channel state set to '%s'", channelId, state.name()));

			// if we are now disconnected, clear the peer/map info
			if (state == ChannelState.DISCONNECTED)
				updatePeerInfo(null);
			
			notifyChannelStateChanged();
		}
	}
	
	protected InputStream getInputStream() {
		return inStream;
	}
	
	protected OutputStream getOutStream() {
		return outStream;
	}
	
	/**
	 * Connects this channel to the given socket. Handles the setup of the input/output streams of the given
	 * socket, which must be connected.
	 * @param newSocket
	 */
	public void setSocket(Socket newSocket) {
		synchronized(this) {
			this.socket = newSocket;
		}
		
		if (newSocket != null) {
			try {
				inStream = newSocket.getInputStream();
				outStream = newSocket.getOutputStream();
				
				getLogger().info(String.format("(id=%d) Connected to address '%s'", channelId, newSocket.getInetAddress().toString()));
			}
			catch(Exception e) {
				getLogger().error("Error initializing socket streams.", e);
				setLastError(e);
				// closes the streams and resets the channel state
				setSocket(null);
			}
		}
		else {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
			inStream = null;
			outStream = null;
			
			setChannelState(isStopped() ? ChannelState.DISCONNECTED : ChannelState.UNSURE);
		}
	}
	
	/**
	 * Exposes the current socket for the active channel, or null if no socket is connected.
	 * @return
	 */
	protected Socket getSocket() {
		return socket;
	}
	
	/**
	 * Called by subclasses to send the next queued push message, if any.
	 * If no messages were sent then this method returns false.
	 * @throws Exception
	 */
	protected boolean sendPushIfApplicable() throws Exception {
		// send the next pending push message
		synchronized(pushQueue) {
			if (pushQueue.size() > 0) {
				sendMessage(pushQueue.poll());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues a message to be pushed out to the remote channel as a one-way message.
	 */
	protected void queuePushMessage(Message msg) {
		synchronized(pushQueue) {
			pushQueue.add(msg);
		}
	}
	
	@Override
	public void run() {
		// setup the map update task
		context.getExecutionManager().register(EXEC_OWNER_NAME, "UpdateMap",
			new Runnable() {
				public void run() {
					updateMyMap();
				}
			}, 60000);
		
		lastActivity = System.currentTimeMillis();
		
		getLogger().info(String.format("Starting redundancy channel id %d", channelId));
		
		try {
			runProtocol();
		}
		catch (InterruptedException ie) {
			getLogger().info("Thread interrupted, tcp channel is being shut down.");
		}
		catch(Exception e) {
			if (stopped)
				getLogger().debug(String.format("(id=%d) Received error while shutting down tcp channel. This kind of error is normal.", channelId), e);
			else
				getLogger().error(String.format("(id=%d) Unexpected error executing tcp channel. Channel will be closed.", channelId), e);
		}
		finally {
			// always close the socket to avoid dangling connections
			setSocket(null);	// assumes this sets state
			setChannelState(ChannelState.DISCONNECTED);
		}
	}
	
	@Override
	public void shutdown() {
		if (!stopped) {
			getLogger().info(String.format("(id=%d) Shutting down channel.", channelId));
			
			stopped = true;
			try {
				// unregister the map update task in the executor service
				context.getExecutionManager().unRegisterAll(EXEC_OWNER_NAME);
			}
			catch(Exception ignore) {}
			
			// run the subclass disconnect logic, which may try to communicate with the remote channel
			// to tell it the channel is closing
			runDisconnectProtocol();
						
			setSocket(null);
			
			// clear out listeners
			listenerList = new EventListenerList();
		}
	}
	
	/** Empty by default, but subclasses can override to implement any special disconnect logic. */
	protected void runDisconnectProtocol() {}
	
	/**
	 * The core function of this base TCP communication channel. Implemented by subclasses to control both
	 * sending and receiving of state data. An InterruptedException thrown from here indicates that the
	 * <code>AbstractTCPChannel</code> thread is being shut down.
	 * @throws Exception
	 */
	protected abstract void runProtocol() throws Exception;
	
	protected void sendMessage(Message msg) throws Exception {
		assert(msg != null);
		
		if (outStream == null)
			throw new NotConnectedException();
		
		debug_lastSentMsg = msg;
		
		byte[] data = ClusterUtil.serializeAndGZipObject(msg);
		
		if (data == null || data.length == 0)
			throw new IllegalArgumentException("No data to send.");

		int dataLength = data.length;
		
		if (getSendLogger().isDebugEnabled()) {
			if (getSendLogger().isTraceEnabled())
				getSendLogger().trace(String.format("(id=%d) Writing message with id '%d' and size of %d bytes: %s", channelId, msg.getMsgId(), dataLength, msg.toString()));
			else
				getSendLogger().debug(String.format("(id=%d) Writing message with id '%d' and size of %d bytes", channelId, msg.getMsgId(), dataLength));
		}
		
		// write data length as int in little endian order
		outStream.write((dataLength >>>  0) & 0xFF);
		outStream.write((dataLength >>>  8) & 0xFF);
		outStream.write((dataLength >>> 16) & 0xFF);
		outStream.write((dataLength >>> 24) & 0xFF);
		
		// write out the data
		int pos = 0;
		while(pos < data.length) {
			int len = pos + STREAMOP_BLOCK_SIZE >= data.length ? data.length - pos : STREAMOP_BLOCK_SIZE;		
			outStream.write(data, pos, len);
			pos += len;
			touchLastActivity();
		}
		
		outStream.flush();
		
		sendMeter.mark(data.length);
	}
	
	protected Message readMessage() throws Exception {
		// read 32 bit int as serialized data length
		int byte4 = inStream.read();
		int byte3 = inStream.read();
		int	byte2 = inStream.read();
		int byte1 = inStream.read();
		
 		if ((byte1 | byte2 | byte3 | byte4) < 0)
            throw new EOFException();
		
		int length = (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4 << 0);
		
		// read msgbyte array a block at a time to avoid socket read timeouts, etc.
		byte[] buf = new byte[length];
		int position = 0;
		int readLen = buf.length;
		
		int bytesRead = 0;
		while(readLen > 0) {
			bytesRead = inStream.read(buf, position, readLen > STREAMOP_BLOCK_SIZE ? STREAMOP_BLOCK_SIZE : readLen);
			if (bytesRead == -1)
				break;
			
			position += bytesRead;
			readLen -= bytesRead;
			touchLastActivity();
		}
		
		Message ret = (Message)ClusterUtil.unzipAndDeserializeObject(getContext(), buf);

		if (getReceiveLogger().isDebugEnabled()) {
			if (getReceiveLogger().isTraceEnabled())
				getReceiveLogger().trace(String.format("(id=%d) Received message id [%s]: %s of size %d", channelId, ret.getMsgId(), ret.toString(), length));
			else
				getReceiveLogger().debug(String.format("(id=%d) Received message id [%s] of size %d", channelId, ret.getMsgId(), length));
		}
		
		if (ret.getMsgId() == 200)
			throw new ProtocolException("The other machine reported a protocol error. Check that node for more information about the cause of the error.");
		
		debug_lastRecvMsg = ret;
		
		recvMeter.mark(length);
		
		return ret;
	}
	
	protected void copyStream(InputStream source, OutputStream target) throws Exception {
		byte[] buf = new byte[STREAMOP_BLOCK_SIZE];
		int len = 0;

		do {
			len = source.read(buf);
			
			if (len > 0)
				target.write(buf, 0, len);
			
			touchLastActivity();
		} while(len > 0);
	}

	/**
	 * Reads the next message and handles it. Throws a ProtocolException if no message was received.
	 */
	protected void expectMessage() throws Exception {
		Message msg = readMessage();
		if (msg == null)
			throw new ProtocolException("No message received when message was expected.");
		
		handleMessage(msg);
		touchLastActivity();
	}
	
	/**
	 * Reads the next message and checks that its id is one of the values in the argument array.
	 * @param msgIds
	 * @return the message that was received
	 * @throws Exception
	 */
	protected Message expectMessage(int... msgIds) throws Exception {
		Message msg = readMessage();

		Arrays.sort(msgIds);
		
		if (Arrays.binarySearch(msgIds, msg.getMsgId()) < 0)
			throw new ProtocolException(String.format("Expected message id [%s], received id '%d'", Arrays.toString(msgIds), msg.getMsgId()));
		
		return msg;
	}
	
	final protected void handleMessage(Message msg) throws Exception {
		Timer.Context timerContext = msgProcTimer.time();
		try {
			_handleMessage(msg);
		} finally {
			timerContext.stop();

		}
	}
	
	/**
	 * Run message-specific implementations in subclass implementing the protocol.
	 * @param msg
	 * @throws Exception
	 */
	protected void _handleMessage(Message msg) throws Exception {}
	
	public void addStateListener(ChannelStateListener l) {
		listenerList.add(ChannelStateListener.class, l);
	}

	public void removeStateListener(ChannelStateListener l) {
		listenerList.remove(ChannelStateListener.class, l);
	}
	
	protected void notifyChannelStateChanged() {
		// on a new connection, discard any pending push messages
		if (getChannelState() == ChannelState.CONNECTED)
			synchronized(pushQueue) {
				pushQueue.clear();
			}
		
		// run the notification asynchronously to avoid tying up the channel with slow listeners
		getContext().getExecutionManager().executeOnce(new Runnable() {
			public void run() {
				_notifyChannelStateChanged();
			}
		});
	}
	
	protected void notifyChannelSituationChanged() {
		getContext().getExecutionManager().executeOnce(new Runnable() {
			public void run() {
				_notifyChannelSituationChanged();
			}
		});
	}
	
	private void _notifyChannelStateChanged() {
		ChannelState newState = getChannelState();
		
		// listener list is an object array whose events are [class, listener][class, listener]...
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
	         if (listeners[i] == ChannelStateListener.class) {
	        	 try {
	        		 ((ChannelStateListener)listeners[i+1]).channelStateChanged(newState);
	        	 } catch (Exception ex) {
	        		 getLogger().error("Error notifying redundant state listener.", ex);
	        	 }
	         }
		}
	}
	
	private void _notifyChannelSituationChanged() {
		// listener list is an object array whose events are [class, listener][class, listener]...
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
	         if (listeners[i] == ChannelStateListener.class) {
	        	 try {
	        		 ((ChannelStateListener)listeners[i+1]).channelSituationChanged();
	        	 } catch (Exception ex) {
	        		 getLogger().error("Error notifying redundant state listener.", ex);
	        	 }
	         }
		}
	}
	
	/**
	 * A protocol handling mechanism for the runtime state sync messages.
	 * @param msg
	 * @throws Exception
	 */
	protected void handleRuntimeStateMessage(Message msg) throws Exception {
		switch(msg.getMsgId()) {
    		case 300:
    			RTSyncMessage rmsg = (RTSyncMessage)msg;
    			
    			if (rmsg.isRequest()) {
    				// ANSWER THE MAIN QUESTION
    				Message toSend = null;
	    			if (getRuntimeSynchronizer().isUpToDate(rmsg.getUid(), rmsg.getRevision()))
	    				toSend = MSG_RT_SYNC_OK;
	    			else {
	    				if ((getRuntimeSynchronizer().getUID().equalsIgnoreCase(rmsg.getUid()))) {
			    			// send tasks and update up to the requested revision
			    			List<StateUpdateTask> tasks = getRuntimeSynchronizer().getTasks(rmsg.getRevision());
			    			if (tasks != null) {
			    				toSend = new RTUpdateXFerMessage(tasks);
			    				getLogger().debug("Responding to runtime state update request with a partial transfer.");
			    			}
			    			else {
			    				// the needed updates aren't available, so a full sync is required
			    				getLogger().info("The other node's runtime state is out of sync, and the necessary updates aren't available. A full state transfer will occur.");
			    			}
	    				}
	    			}
	    				
	    			// fallback to full transfer
	    			if (toSend == null) {
	    				// can't sync by updates, do a full system sync
			    		Map<String,Serializable> state = getRuntimeSynchronizer().getFullStates();
			    		toSend = new RTFullXFerMessage(state, getRuntimeSynchronizer().getUID());
			    		getLogger().debug("Responding to runtime state update request with a full transfer.");
	    			}
	    			
	    			sendMessage(toSend);
    			}
    			else {
    				// ASK THE MAIN QUESTION
    				RTSyncMessage resp = new RTSyncMessage(getRuntimeSynchronizer().getUID(), getRuntimeSynchronizer().getRevision(), true);
    				sendMessage(resp);
    				expectMessage();
    			}
    			
    			break;
    			
    		case 301:
    			getLogger().trace("Runtime state is up-to-date.");
    			break;
    			
    		case 310:
    			// we now take on the other model's state
    			RTFullXFerMessage fmsg = (RTFullXFerMessage)msg;
    			getRuntimeSynchronizer().loadFullStates(fmsg.getStates(), fmsg.getNewUID());
    			getLogger().info("Received a full runtime state update from the other redundant node.");
    			break;
    			
    		case 311:
    			// loading tasks will sync the updates to regions using the revision information sent with tasks
    			RTUpdateXFerMessage umsg = (RTUpdateXFerMessage)msg;
    			getLogger().debug(String.format("Received %d runtime state updates from active peer.", umsg.getUpdates().size()));
    			getRuntimeSynchronizer().loadTasks(umsg.getUpdates());
    			break;
    	}
	}
	
	private BasicMetricValue sendMV = new BasicMetricValue("redundancy.metrics.tcp.sendThroughput", "metrics.units.bytesPerSec");

	private BasicMetricValue recvMV = new BasicMetricValue("redundancy.metrics.tcp.recvThroughput", "metrics.units.bytesPerSec");

	private MetricValue.MetricsSnapshotMetricValue msgProcMV = new MetricValue.MetricsSnapshotMetricValue("redundancy.metrics.tcp.messageProcessingSnapshot");

	public void appendMetrics(List<MetricValue> metrics) {
		metrics.add(sendMV.updateValue(sendMeter.getOneMinuteRate()));
		metrics.add(recvMV.updateValue(recvMeter.getOneMinuteRate()));
		metrics.add(msgProcMV.update(msgProcTimer.getSnapshot()));
	}
}
