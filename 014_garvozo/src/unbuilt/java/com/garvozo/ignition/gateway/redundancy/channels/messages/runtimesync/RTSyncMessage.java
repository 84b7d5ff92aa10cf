package com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync;

import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;

/**
 * Used to sync the runtime state between the two nodes. As a request it carries the sender's
 * state UID and revision.
 */
public class RTSyncMessage extends Message {

	private String uid;
	private long rev;
	private boolean isRequest;
	
	public RTSyncMessage() {
		super(300);
	}
	
	public RTSyncMessage(String uid, long rev, boolean isRequest) {
		super(300);
		this.uid = uid;
		this.rev = rev;
		this.isRequest = isRequest;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public String getUid() {
		return uid;
	}

	public long getRevision() {
		return rev;
	}
	
	public void setRequest(boolean isRequest) {
		this.isRequest = isRequest;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public void setRevision(long rev) {
		this.rev = rev;
	}
}
