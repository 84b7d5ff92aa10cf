package com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync;

import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;

import java.io.Serializable;
import java.util.Map;

/**
 * Response to an RTSyncMessage that sends the full set of runtime states along with the new UID.
 */
public class RTFullXFerMessage extends Message {

	private Map<String,Serializable> fullstates;
	private String newUID;
	
	public RTFullXFerMessage(Map<String,Serializable> states, String newUID) {
		super(310);
		this.fullstates = states;
		this.newUID = newUID;
	}
	
	public Map<String,Serializable> getStates() {
		return fullstates;
	}
	
	public String getNewUID() {
		return newUID;
	}
}
