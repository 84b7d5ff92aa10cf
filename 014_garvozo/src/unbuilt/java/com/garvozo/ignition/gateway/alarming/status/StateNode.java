/*
 * A doubly linked node holding one alarm event and the list it is in, plus a wait/notify lock that
 * list operations take before detaching it.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;

/**
 * Represents a node in an alarm event list.
 * 
 */
public class StateNode {

	private StateList list;
	private StateNode prev, next;
	private AlarmEvent event;
	private boolean locked = false;

	public StateNode(AlarmEvent event) {
		this.event = event;
	}

	public void setEvent(AlarmEvent event) {
		this.event = event;
	}

	public void setCurrentList(StateList list) {
		this.list = list;
	}

	public StateNode getNext() {
		return next;
	}

	public void setNext(StateNode val) {
		next = val;
	}

	public StateNode getPrev() {
		return prev;
	}

	public void setPrev(StateNode prev) {
		this.prev = prev;
	}

	public AlarmEvent getEvent() {
		return event;
	}

	public AlarmPriority getPriority() {
		return event.getPriority();
	}

	/**
	 * Not reentrant: a second lock call before unlock blocks, even from the same thread.
	 */
	public void lock() throws InterruptedException {
		synchronized(this) {
			while(locked) wait();
			locked = true;
		}
	}

	public void unlock() {
		synchronized(this) {
			if (locked) {
				locked = false;
				notifyAll();
			}
		}
	}

	public void detach() {
		// Nodes never added to a list, or cleared from one, have no list and detach does nothing.
		if (list == null) return;
		list.remove(this);
	}

}
