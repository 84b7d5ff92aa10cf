package com.garvozo.ignition.gateway.redundancy.channels.tcp;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfoMessage;
import com.garvozo.ignition.gateway.redundancy.state.StateManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.apache.commons.io.IOUtils;

/**
 * When sync issues arise, a backup node can get the latest system backup from the master node.
 * This channel connects to the master node to request a system backup, which the master then
 * sends to the client.
 */
public class TCPClientSystemRestoreChannel extends AbstractTCPClientChannel {

	private boolean successful=false;
	private boolean finished=false;
	private File targetFile;
	private String newUID;
	private boolean fullRestore;

	
	public TCPClientSystemRestoreChannel(GatewayContext context, StateManager owner, 
			boolean fullRestore, File target, InetAddress serverAddr, 
			int serverPort, int socketTimeout) {

		// A system transfer takes long, so a fixed 120 second timeout is used
		super(context, owner, null, serverAddr, serverPort,	120000);
		
		this.targetFile = target;
		this.fullRestore = fullRestore;
		
	}
	
	@Override
	protected String getLoggerName() {
		return super.getLoggerName() + ".BackupSystemRestoreChannel";
	}
	
	public boolean isFinished() { return finished; }
	public boolean wasSuccessful() { return successful; }
	public String getUID() { return newUID; }
	

	@Override
	protected void runProtocol() throws Exception {

		getLogger().debug("Running client system restore protocol."); 		
		long start = System.currentTimeMillis();			
		// finished is set in the finally block, so callers polling isFinished() see true even when
		// connecting or the protocol throws; check wasSuccessful() to tell the outcomes apart.
		try {
			
			if (tryConnect()) { 
							
				// Connected to Master
				sendMessage(MSG_HANDSHAKE_HELLO);							
				expectMessage(10);							
				// 109 requests a full restore, 108 a data-only restore
				sendMessage(new Message(fullRestore ? 109 : 108));
				// Either a RestoreInfoMessage or an error reply is accepted here; only the restore
				// header leads to a download.
				Message m = expectMessage(104, 4);
				if (m instanceof RestoreInfoMessage) {
					downloadBackup((RestoreInfoMessage)m);					
				} else {
					getLogger().warn("System is out of date, but master node could not fufill update request. Check master node error log for more information.");
				}								
			} else {
				getLogger().error("System restore failed, cannot connect to master node."); 
			}
			getLogger().debug(String.format("Client system restore protocol finished in %s. Success: '%s' New UID: '%s'", 
					FormatUtil.formatDurationSince(start), successful, newUID));		
		} finally {
			finished = true;
		}
	}
	

	
	/**
	 * Download the backup file to the target file, and set the UID.
	 */
	protected void downloadBackup(RestoreInfoMessage msg) throws Exception {		
		
		getLogger().info(String.format("Starting to download restore: " + msg.toString()));
		// The UID is recorded before any bytes are read, so getUID() can return a value even if
		// the download then fails and successful stays false.
		newUID = msg.getUid();
		
		// A size of zero means there is no file to fetch; that still counts as success, and the
		// target file is left untouched.
		if (msg.getRestoreSize() > 0) {
			
			BufferedOutputStream out = null;
			try {
				
				// An existing target is replaced rather than appended to, so a stale partial
				// backup never mixes with the new one.
				if (targetFile.exists()) {
					getLogger().debug("System restore target file '" + targetFile.toString() + "' already exists, will delete current file.");
					targetFile.delete();
					targetFile.createNewFile();
				}
				out = new BufferedOutputStream(new FileOutputStream(targetFile));
				// The whole remaining socket stream is copied into the file; the master shuts the
				// channel down after sending, which ends the stream.
				copyStream(getInputStream(), out);
				out.flush();		
				// successful is set only after the copy and flush complete, and only when the file
				// holds exactly the announced restore size; an exception skips it and leaves it false.
				successful = targetFile.length() == msg.getRestoreSize();
				
			} finally {
				// Closing happens even on failure, so the file handle is not held while the caller
				// inspects or retries the target.
				IOUtils.closeQuietly(out);
			}
			
			// Wait a second before the socket is closed.
			Thread.sleep(1000);
		
		} else {
			successful = true;
		}
		
	}
	
}
