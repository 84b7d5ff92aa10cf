/*
 * Keeps a state list in ascending order of each node's pinned priority. It also indexes the first
 * node of every priority run in prioHeads, so inserts and priority-filtered queries can jump
 * straight to a run instead of scanning from the head. findInsertionPoint picks where a node is
 * spliced in. updateStats, which the base list calls after linking and before unlinking, keeps the
 * index in step with the links. Queries whose filter carries a priority condition read only the
 * requested runs, and other queries fall back to the full scan.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.EnumMap;
import java.util.List;

import org.apache.log4j.Level;

public class PrioritySortedStateList extends StateList {

    /**
     * Maps each priority to the first node of its contiguous run. A missing key means no node of
     * that priority is in the list.
     */
    EnumMap<AlarmPriority, StateNode> prioHeads = new EnumMap<>(AlarmPriority.class);

    protected StateNode findInsertionPoint(StateNode newNode) {
        AlarmPriority newPrio = newNode.getSortedPriority();
        StateNode p = null;
        StateNode n;
        n = prioHeads.get(newPrio);
        // An existing run gets the new node in front of its first member, so updateStats then
        // records the new node as that run's head.
        if (n != null)
            return n.getPrev();
        AlarmPriority[] values = AlarmPriority.values();
        // Climbs from the new priority's ordinal to the highest. The first run found lies above
        // the new node, so returning the node before that run's head places the new node between
        // the lower runs and it.
        for (int pI = newPrio.ordinal(); pI <= AlarmPriority.highest().ordinal(); pI++) {
            n = prioHeads.get(values[pI]);
            if (n != null) {
                return n.getPrev();
            }
        }

        // No equal or higher priority present; walk past all lower priorities.
        n = this.head;
        int prioInt = newPrio.getIntValue();
        while (n != null && n.getSortedPriority().getIntValue() <= prioInt) {
            p = n;
            n = n.getNext();
        }
        // Returns the tail when only lower priorities are present, or null when the list is empty,
        // which makes add() link the node as head.
        return p;
    }

    protected void updateStats(StateNode node, boolean add) {
        super.updateStats(node, add);
        // Only the first node of a run changes the index. Nodes inside a run leave prioHeads
        // untouched.
        if (node.getPrev() == null || node.getPrev().getSortedPriority() != node.getSortedPriority()) {
            if (add) {
                prioHeads.put(node.getSortedPriority(), node);
            }
            else if (node.getNext() != null && node.getSortedPriority() == node.getNext().getSortedPriority()) {
                prioHeads.put(node.getSortedPriority(), node.getNext());
            }
            else {
                prioHeads.remove(node.getSortedPriority());
            }
        }
    }

    public void query(List<AlarmEvent> results, AlarmFilter filter) {
        // Only the priority condition selects runs. Every other condition is still applied through
        // filter.passes on each event.
        EnumCondition<AlarmPriority> cond = (filter == null) ? null :
                (EnumCondition) filter.getConditionFor(AlarmFilter.PRIORITY);
        if (cond == null)
            super.query(results, filter);
        else {
            synchronized (this) {
                for (AlarmPriority p : cond.getValues()) {
                    StateNode n = prioHeads.get(p);
                    // A head whose owning list is not this one is never walked, so that priority
                    // contributes nothing to the results.
                    if (n != null && n.getCurrentList() != this) {
                        // The head pointer for a priority points at a node that is no longer in this list.
                        reportStaleHead(p);
                    } else {
                        // Runs are contiguous, so the walk stops at the first node with a
                        // different pinned priority.
                        while (n != null && n.getSortedPriority() == p) {
                            AlarmEvent e = n.getEvent();
                            if (filter == null || filter.passes(e)) {
                                results.add(e);
                            }
                            n = n.getNext();
                        }
                    }
                }
            }
        }
    }

    /**
     * The log key includes the priority, so each priority's stale index is throttled on its own at
     * the one-per-hour rate given here.
     */
    private void reportStaleHead(AlarmPriority priority) {
        LogUtil.logOncePer(AlarmLoggers.StateModel, Level.WARN, Level.TRACE,
                "PrioritySortedStateList.staleHead." + priority,
                String.format("Priority index for %s points at a node that is no longer in this list; " +
                        "priority-filtered results may be incomplete until restart.", priority),
                1.0d, TimeUnits.HOUR);
    }

    /**
     * The index is reset under the same lock as the links. super.clear also nulls each node's
     * list, which is what query's stale check tests.
     */
    public void clear() {
        synchronized (this) {
            super.clear();
            prioHeads.clear();
        }
    }
}
