/*
 * Carries StateUpdateTask objects to the peer; sent in reply to a sync request when partial
 * updates are available, and loaded with loadTasks on receipt.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages.runtimesync;

import com.garvozo.ignition.gateway.redundancy.channels.messages.Message;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;

import java.util.List;

/**
 * Message that transfers runtime state updates to the other node.
 */
public class RTUpdateXFerMessage extends Message {

	List<StateUpdateTask> updates;
	
	public RTUpdateXFerMessage(List<StateUpdateTask> updates) {
		// Id 311 is what handleRuntimeStateMessage matches to cast a received message back to this
		// type.
		super(311);
		this.updates = updates;
	}
	
	public List<StateUpdateTask> getUpdates() {
		return updates;
	}
	
	
}
