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
 * Contains a model of active alarm events and their state.
 */
public class AlarmEventModel
{
    /**
     * Index of the node kept in the per-state lists; each tracked event owns exactly two nodes,
     * one per structure.
     */
    private static final int STATE = 0;
    /**
     * Index of the node kept in the per-source tree list. A node can sit in only one list at a
     * time, hence two nodes per event.
     */
    private static final int TREE = 1;

    LoggerEx log;
    /**
     * Event id to its pair of nodes; this map is also the lock guarding membership, so add and
     * remove are seen whole.
     */
    Map<UUID, StateNode[]> nodes;
    EnumMap<AlarmState, StateList> states;
    PathTree<Path, StateList> tree;



    public AlarmEventModel()
    {
        this(LoggerEx.newBuilder().build(AlarmEventModel.class));
    }

    public AlarmEventModel(LoggerEx log)
    {
        this.log = log;

        nodes = new HashMap<>();
        // Every AlarmState gets a list up front, so states.get(...) in updateStateList never
        // returns null.
        states = new EnumMap<>(AlarmState.class);
        for (AlarmState s : AlarmState.values())
        {
            states.put(s, new PrioritySortedStateList());
        }
        tree = new PathTree<>();
    }



    /**
     * <p>Determines whether an event with this UUID is being tracked by this model.</p>
     *
     * <p>Note: It can be assumed that events are entirely added
     * and removed. It is not possible to be partway there. Therefore, checking for an
     * event being in one state implies that the event is this state everywhere.</p>
     *
     * @param eventId    The UUID of the event to check for.
     * @return           <code>true</code> if the event is being tracking by this model.
     */
    public boolean hasEvent(UUID eventId)
    {
        synchronized (nodes)
        {
            return nodes.containsKey(eventId);
        }
    }

    /**
     * <p>Updates this event model with the incoming event information. Events are distributed to several
     * data models that track event state. This call will insert or update the event into all relevant
     * data models, based on the state of the event.</p>
     *
     * @param event The up-to-date state of the ongoing event from the remote source.
     */
    public void update(AlarmEvent event)
    {
        log.debugf("Updating alarm event. Event: %s", event);

        // Logged before the null check so a null update still shows in debug output; nothing is
        // changed for it.
        if (event == null) return;

        StateNode[] ns;

        synchronized (nodes)
        {
            ns = nodes.get(event.getId());

            if (ns == null)
            {
                ns = new StateNode[2];
                ns[STATE] = new StateNode(event);
                ns[TREE] = new StateNode(event);

                nodes.put(event.getId(), ns);
            }
            else
            {
                // Existing nodes are pulled out of their lists before the new event is set, so no
                // list holds a node whose event no longer matches its position.
                detachNodes(ns);

                ns[STATE].setEvent(event);
                ns[TREE].setEvent(event);
            }
        }

        try
        {
            updateStateList(event, ns[STATE]);

            UUID finished;
            // The tree list for a source decides when an older event is finished; the id returned
            // may belong to a different event than the one just updated.
            if ((finished = updateTree(event, ns[TREE])) != null)
            {
                // The event is finished. Whoever called update() shouldn't
                // have to know this, we'll just clean up here.
                log.debugf("Alarm event '%s' is finished, will be removed.", finished);
                // Removed after the nodes lock is released; remove() takes that lock again itself.
                remove(finished);
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so one bad event does not stop the caller's update
            // loop; the event may be left out of some lists.
            log.error(String.format("Error updating event in state model. The event will not be available to status queries. Event: %s", event), e);
        }

        synchronized (nodes)
        {
            // A remove() that ran while the nodes were being inserted left them in the lists;
            // take them out again so no list holds an event that the map no longer tracks.
            if (nodes.get(event.getId()) != ns)
            {
                detachNodes(ns);
            }
        }

    }

    protected void updateStateList(AlarmEvent event, StateNode n)
        throws Exception
    {
        try
        {
            n.lock();
            n.detach();

            n.setEvent(event);

            // Cleared maps to ClearUnacked, otherwise ActiveUnacked, then acknowledge() shifts to
            // the acked variant, giving all four state lists.
            AlarmState newState = n.getEvent().isCleared() ? AlarmState.ClearUnacked : AlarmState.ActiveUnacked;
            if (n.getEvent().isAcked()) newState = newState.acknowledge();

            states.get(newState).add(n);
        }
        finally // dont lock and not unlock us
        {
            n.unlock();
        }
    }

    /**
     * Returns the id of the first event in this source's list when that event is cleared and acked
     * and another event shares the source, otherwise null.
     */
    protected UUID updateTree(AlarmEvent event, StateNode n)
        throws Exception
    {
        synchronized (tree)
        {
            StateList l = tree.get(event.getSource());

            // First event seen for a source creates its list; the tree lock makes this
            // get-then-put atomic.
            if (l == null)
            {
                l = new FinishedFirstStateList();
                tree.put(event.getSource(), l);
            }

            try
            {
                n.lock();
                n.detach();

                l.add(n);
            }
            finally
            {
                n.unlock();
            }

            // A finished event is kept while it is the only one for its source, so the source
            // stays in the tree until a newer event replaces it.
            if (l.size() > 1 && isEventFinished(l.getFirstEvent()))
            {
                return l.getFirstEvent().getId();
            }
            else
            {
                return null;
            }
        }

    }

    /**
     * <p>Removes this event from all data states.</p>
     *
     * @param eventId The UUID of the event to remove.
     */
    public void remove(UUID eventId)
    {
        StateNode[] ns;

        synchronized (nodes)
        {
            // Taken out of the map under the lock, but detached outside it, so lookups are not
            // held up by node locking.
            ns = nodes.remove(eventId);
        }

        if (ns != null)
        {
            detachNodes(ns);
        }
    }

    /**
     * Detaches every node even if one fails; errors are logged per node and unlock runs for each.
     */
    protected void detachNodes(StateNode[] nodes)
    {
        for (StateNode n : nodes)
        {
            try
            {
                n.lock();
                n.detach();
            }
            catch (Exception e)
            {
                log.error(String.format("Error removing event from state model. Event id: %s",
                                        n != null && n.getEvent() != null ? n.getEvent().getId() : "null"), e);
            }
            finally // don't have acquired lock, but try to unlock anyway
            {
                n.unlock();
            }
        }
    }

    /**
     * Determines whether an event is finished and can be removed from the model.
     *
     * @param evt    The event to evaluate.
     * @return       <code>true</code> if the event is finished and should be removed.
     */
    protected boolean isEventFinished(AlarmEvent evt)
    {
        return evt.isCleared() && evt.isAcked();
    }

    public void query(AlarmQueryResult results, AlarmFilter filter)
    {
        queryStateStrategy(results, filter);
    }

    protected void queryStateStrategy(AlarmQueryResult results, AlarmFilter filter)
    {
        log.debug("Querying states using alarm state list.");
        // A null filter, or one without a state condition, queries every state list.
        EnumCondition<AlarmState> stateCondition = filter == null ? null : (EnumCondition<AlarmState>)filter.getConditionFor(AlarmFilter.STATE);

        for (Map.Entry<AlarmState, StateList> e : states.entrySet())
        {
            // Lists for states the condition rejects are skipped whole rather than filtered per
            // event.
            if (stateCondition != null && !stateCondition.passes(e.getKey())) continue;

            e.getValue().query(results, filter);
        }
    }

    /**
     * Per-source list that puts cleared and acked events at the front, so updateTree can check
     * only the first event for removal.
     */
    protected class FinishedFirstStateList extends StateList
    {
        @Override
        protected StateNode findInsertionPoint(StateNode newNode)
        {
            AlarmEvent e = newNode.getEvent();

            // Null is taken as insertion at the head for finished events; others go after the
            // current last node.
            return e.isCleared() && e.isAcked() ? null : getLast();
        }
    }

}
