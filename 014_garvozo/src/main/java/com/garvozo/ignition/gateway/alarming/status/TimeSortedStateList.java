/*
 * Keeps alarm nodes in descending active-time order; a node without an active time returns null,
 * which StateList.add turns into placement at the head.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.Date;

/**
 * An alarm event list for time-sorted list placement. 
 * 
 */
public class TimeSortedStateList extends StateList {
	
	@Override
	protected StateNode findInsertionPoint(StateNode newNode) {
		Date activeTime = newNode.getEvent().get(CommonAlarmProperties.ActiveTime);
		if (activeTime == null) {
			return null;
		}
		else {
			StateNode n = head;
			Date other = n == null ? null : n.getEvent().get(CommonAlarmProperties.ActiveTime);
			// The new node goes before the first node with an equal, earlier or missing time, e.g.
			// 10:02 added to 10:05, 10:01 lands between them.
			while(other != null && activeTime.compareTo(other) < 0) {
				n = n.getNext();
				other = n == null ? null : n.getEvent().get(CommonAlarmProperties.ActiveTime);
			}
			return n == null ? tail : n.getPrev();
		}
	}
	
}
