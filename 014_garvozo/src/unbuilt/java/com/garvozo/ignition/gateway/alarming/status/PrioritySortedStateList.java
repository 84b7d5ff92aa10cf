/*
 * Keeps alarm nodes grouped in runs of equal priority and remembers the first node of each run, so
 * inserts and priority-filtered queries can jump to a run instead of scanning. updateStats
 * maintains those run heads on every link and unlink, and clear and query hold the same list lock
 * as the inherited add and remove.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;

import java.util.EnumMap;
import java.util.List;

/**
 * Implements a globally priority sorted alarm state list.
 * 
 */
public class PrioritySortedStateList extends StateList {

	/**
	 * Maps each priority to the first node of its run; a priority with no nodes has no entry.
	 */
	EnumMap<AlarmPriority, StateNode> prioHeads = new EnumMap<AlarmPriority, StateNode>(AlarmPriority.class);
		
	@Override
	protected StateNode findInsertionPoint(StateNode newNode) {
		AlarmPriority newPrio = newNode.getPriority();
		StateNode p = null, n = prioHeads.get(newPrio);
		if (n != null) {
			// Linking after the run head's predecessor places the new node first in that run.
			return n.getPrev();
		}
		else {
			AlarmPriority[] values = AlarmPriority.values();
			// The new priority has no run yet, so the node is placed just before the nearest run
			// found at a higher ordinal.
			for (int pI = newPrio.ordinal(); pI <= AlarmPriority.highest().ordinal(); pI++) {
				n = prioHeads.get(values[pI]);
				if (n != null) {
					return n.getPrev();
				}
			}
		}
		// there was no list head from the newPrio to highest, so hit our fail-safe linear search :(
		n = head;
		int prioInt = newPrio.getIntValue();
		// Ends at the last node whose priority value is not above the new one, or null to place
		// the node at the head.
		while(n != null && n.getPriority().getIntValue() <= prioInt) {
			p = n;
			n = n.getNext();
		}
		return p;
	}
	
	@Override
	protected void updateStats(StateNode node, boolean add) {
		super.updateStats(node, add);
		// Only the first node of a run affects prioHeads; on removal this runs before unlinking,
		// so prev and next still point at the neighbours.
		if (node.getPrev() == null || node.getPrev().getPriority() != node.getPriority()) {
			if (add) prioHeads.put(node.getPriority(), node);
			else {
				if (node.getNext() != null && node.getPriority() == node.getNext().getPriority()) {
					prioHeads.put(node.getPriority(), node.getNext());
				}
				else {
					prioHeads.remove(node.getPriority());
				}
			}
		}
	}
	
	@Override
	public void query(List<AlarmEvent> results, AlarmFilter filter) {
		EnumCondition<AlarmPriority> cond = filter == null ? null : (EnumCondition<AlarmPriority>)filter.getConditionFor(AlarmFilter.PRIORITY);
		if (cond == null) {
			super.query(results, filter);
		}
		else {
			synchronized(this) {
				for (AlarmPriority p : cond.getValues()) {
					StateNode n = prioHeads.get(p);
					AlarmEvent e;
					while(n != null && n.getPriority() == p) {
						e = n.getEvent();
						if (filter == null || filter.passes(e)) results.add(e);
						n = n.getNext();
					}
				}
			}
		}
	}

	@Override
	public void clear() {
		synchronized(this) {
			super.clear();
			prioHeads.clear();
		}
	}
	
}
