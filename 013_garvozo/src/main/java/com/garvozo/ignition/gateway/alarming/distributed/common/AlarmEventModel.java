package com.garvozo.ignition.gateway.alarming.distributed.common;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.status.PrioritySortedStateList;
import com.garvozo.ignition.gateway.alarming.status.StateList;
import com.garvozo.ignition.gateway.alarming.status.StateNode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class represents a model of all active alarm events on a particular gateway.
 * The model can be queried for results based on {@link AlarmFilter}s. Events are kept
 * both in lists keyed by alarm state and in a tree keyed by source path.
 */
public class AlarmEventModel {

	// class constants
	private static final int STATE = 0;
	/**
	 * Index of the node that sits in the tree list; every event owns exactly two nodes so it can
	 * be linked into a state list and a source-path list at once.
	 */
	private static final int TREE = 1;

	LoggerEx log;

	/**
	 * Keyed by event id, each value holds a STATE node and a TREE node. Access is guarded by
	 * synchronizing on this map.
	 */
	Map<UUID, StateNode[]> nodes;
	EnumMap<AlarmState, StateList> states;
	PathTree<Path, StateList> tree;


	public AlarmEventModel() {
		this(LoggerEx.newBuilder().build(AlarmEventModel.class));
	}

	public AlarmEventModel(LoggerEx log) {
		this.log = log;
		nodes = new HashMap<>();

		states = new EnumMap<>(AlarmState.class);
		// Only the standard states get a list, so a computed state outside them would make the
		// list lookup in updateStateList return null.
		for (AlarmState s : AlarmState.standardStates())
			states.put(s, new PrioritySortedStateList());

		tree = new PathTree<>();
	}

	public boolean hasEvent(UUID eventId){
		synchronized (nodes){
			return nodes.containsKey(eventId);
		}
	}

	/**
	 * Updates or adds the event to the model.
	 *
	 * @param event The event.
	 */
	public void update(AlarmEvent event) {
		log.debugf("Updating alarm event. Event: %s", event);

		if(event == null){
			return;
		}

		StateNode[] ns;
		synchronized (nodes) {
			ns = nodes.get(event.getId());
			if (ns == null) {
				ns = new StateNode[2];
				ns[STATE] = new StateNode(event);
				ns[TREE] = new StateNode(event);
				nodes.put(event.getId(), ns);
			} else {
				// Both nodes are unlinked under the map lock before their event is swapped, so no
				// list holds a node whose event no longer matches its position.
				detachNodes(ns);
				ns[STATE].setEvent(event);
				ns[TREE].setEvent(event);
			}
		}

		try {
			updateStateList(event, ns[STATE]);
			// A non-null result is the id of a finished event sharing this source path; it is
			// removed after the update so each path keeps at most one finished event ahead of
			// newer ones.
			UUID finished = updateTree(event, ns[TREE]);
			if (finished != null) {
				log.debugf("Alarm event '%s' is finished, will be removed.", finished);
				remove(finished);
			}
		} catch (Exception e) {
			log.error(String.format("Error updating event in state model. The event will not be available" +
				" to status queries. Event: %s", event), e);
		}

		synchronized (nodes) {
			// A remove() that ran while the nodes were being inserted left them in the lists;
			// take them out again so no list holds an event that the map no longer tracks.
			if (nodes.get(event.getId()) != ns) {
				detachNodes(ns);
			}
		}
	}

	protected void updateStateList(AlarmEvent event, StateNode n) throws Exception {
		try {
			n.lock();
			n.detach();
			n.setEvent(event);
			// Cleared maps to ClearUnacked, otherwise ActiveUnacked; an acked event then moves to
			// the matching acknowledged state, for example cleared plus acked gives the
			// acknowledged form of ClearUnacked.
			AlarmState newState = n.getEvent().isCleared() ? AlarmState.ClearUnacked : AlarmState.ActiveUnacked;
			if (n.getEvent().isAcked())
				newState = newState.acknowledge();

			states.get(newState).add(n);
		} finally {
			n.unlock();
		}
	}

	/**
	 * Adds the node to the list of its source path. Returns the id of the first event in that list
	 * if it is finished and no longer the only one, otherwise null.
	 */
	protected UUID updateTree(AlarmEvent event, StateNode n) throws Exception {
		synchronized (tree) {
			StateList l = tree.get(event.getSource());
			if (l == null) {
				l = new FinishedFirstStateList();
				tree.put(event.getSource(), l);
			}
			try {
				n.lock();
				// Detaching first keeps a node from being linked into two lists when its event
				// changes source or state.
				n.detach();
				l.add(n);
			} finally {
				n.unlock();
			}
			// With a single entry the finished event is kept, so a path's last event is never
			// reported for removal here.
			if (l.size() > 1 && isEventFinished(l.getFirstEvent())) {
				return l.getFirstEvent().getId();
			}
			return null;
		}
	}

	public void remove(UUID eventId) {
		StateNode[] ns;
		synchronized (nodes) {
			// Removing from the map first means a concurrent update for the same id creates fresh
			// nodes instead of reusing these.
			ns = nodes.remove(eventId);
		}

		if (ns != null) {
			detachNodes(ns);
		}
	}

	protected void detachNodes(StateNode[] nodes) {
		for (StateNode n : nodes) {
			try {
				n.lock();
				n.detach();
			} catch (Exception e) {
				log.error(String.format("Error removing event from state model. Event id: %s", n != null && n.getEvent() != null ?
						n.getEvent().getId() : "null"), e);
			} finally {
				// Runs even if lock failed; a null node would throw here, outside the catch.
				n.unlock();
			}
		}
	}

	protected boolean isEventFinished(AlarmEvent evt) {
		return evt.isCleared()
				&& evt.isAcked();
	}

	public void query(AlarmQueryResult results, AlarmFilter filter) {
		//We currently only support one of the strategies
		queryStateStrategy(results, filter);
	}


	/**
	 * This strategy for querying the state of the alarms in the event model uses
	 * the state lists that are keyed by alarm state.
	 *
	 * @param results the result to add matching events to
	 * @param filter the filter to apply, may be null
	 */
	protected void queryStateStrategy(AlarmQueryResult results, AlarmFilter filter) {
		log.debug("Querying states using alarm state list.");
		// A null filter, or one without a state condition, queries every state list.
		EnumCondition<AlarmState> stateCondition = filter == null ? null :
			filter.getConditionFor(AlarmFilter.STATE);
		for (Map.Entry<AlarmState, StateList> e : states.entrySet()) {
			if (stateCondition != null && !stateCondition.passes(e.getKey())) {
				continue;
			}
			e.getValue().query(results, filter);
		}
	}


	/**
	 * Finished events, cleared and acked, are inserted at the head, since a null insertion point
	 * puts them first; all others are appended after the last node. This is what makes
	 * getFirstEvent the finished one in updateTree.
	 */
	protected class FinishedFirstStateList extends StateList {

		@Override
		protected StateNode findInsertionPoint(StateNode newNode) {
			AlarmEvent e = newNode.getEvent();
			return e.isCleared() && e.isAcked() ? null : getLast();
		}
	}
}
