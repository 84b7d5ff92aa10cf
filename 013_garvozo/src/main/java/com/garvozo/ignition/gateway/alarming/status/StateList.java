/*
 * Doubly linked list of alarm events with head, tail and a size count, where subclasses decide
 * order through findInsertionPoint. Every mutating method and traversal, except the iterator,
 * synchronizes on the list instance. Adding an event whose id is already present detaches the old
 * node and re-inserts it with the new event, so its position follows the current priority. The
 * updateStats hook runs after linking and before unlinking, letting subclasses maintain indexes
 * from intact neighbour links. Each node records its owning list, so StateNode.detach routes back
 * into remove(StateNode).
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public abstract class StateList implements Iterable<AlarmEvent> {

    protected StateNode head;
    protected StateNode tail;

    /**
     * Changed only through updateStats, so it counts linked nodes as long as subclasses call
     * super.
     */
    int size = 0;

    public StateList() {}

    public int size() {
        synchronized(this) {
            return size;
        }
    }

    public StateNode getFirst() {
        synchronized(this) {
            return head;
        }
    }

    public @Nullable AlarmEvent getFirstEvent() {
        synchronized(this) {
            return head == null ? null : head.getEvent();
        }
    }

    public StateNode getLast() {
        synchronized(this) {
            return tail;
        }
    }

    public AlarmEvent getLastEvent() {
        synchronized(this) {
            return tail == null ? null : tail.getEvent();
        }
    }
    
    /**
     * Lookup by id is a linear scan. A found node is unlinked and reused so its pinned priority is
     * refreshed by add(StateNode).
     */
    public void add(AlarmEvent event) {
		synchronized(this) {
            StateNode n = find(event.getId());
            if (n != null) {
                try {
                    n.lock();
                    // detach calls back into remove(StateNode) on this list. The monitor is
                    // reentrant, so holding it here does not block.
                    n.detach();
                } catch (InterruptedException ignored) {
                    // Interruption restores the thread's flag and returns before re-adding, so the
                    // list keeps the old event only if detach had not yet run, and here it has
                    // not.
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    n.unlock();
                }
                n.setEvent(event);
            } else {
                n = new StateNode(event);
            }
            add(n);
        }
    }

    public void addAll(StateList list) {
        synchronized(this) {
            Iterator<AlarmEvent> evtItr = list.iterator();
            while(evtItr.hasNext()) {
                // Each event goes through add(AlarmEvent), so ids already present are replaced
                // rather than duplicated. Only this list's lock is held while reading the other
                // list.
                add(evtItr.next());
            }
        }
    }

    public void remove(AlarmEvent event) {
        synchronized(this) {
            // An id that is not present makes this a no-op. If the wait for the node lock is
            // interrupted, detach is skipped and the node stays linked.
            StateNode n = find(event.getId());
            if (n != null) {
                try {
                    n.lock();
                    n.detach();
                } catch (InterruptedException ignored) { } finally {
                    n.unlock();
                }
            }
        }
    }

    /**
     * Expects an unlinked node. Nothing here checks whether the node is already in a list.
     */
    public void add(StateNode node) {
        synchronized (this) {
            node.setCurrentList(this);
            // Fixes the priority used for placement so that later index updates see the same value
            // the insertion used.
            node.pinPriority();
            StateNode insPoint = findInsertionPoint(node);
            node.setPrev(insPoint);
            // A non-null point means splice after it, for example insPoint A in [A,B] gives
            // [A,node,B]. With no successor the node becomes the tail.
            if (insPoint != null) {
                StateNode next = insPoint.getNext();
                insPoint.setNext(node);
                node.setNext(next);
                if (next != null)
                    next.setPrev(node);
                else
                    tail = node;
            } else {
                // A null point means the node becomes the new head. On an empty list it is also
                // the tail.
                if (head != null) {
                    node.setNext(head);
                    head.setPrev(node);
                }
                head = node;
                if (tail == null)
                    tail = node;
            }
            // Runs after the links are set, so subclasses can inspect the node's final neighbours.
            updateStats(node, true);
        }
    }

    protected abstract StateNode findInsertionPoint(StateNode newNode);

    protected void updateStats(StateNode node, boolean add) {
        if (add) size++;
        else size--;
    }

    /**
     * Appends matching events in list order to the caller's list without clearing it. A null
     * filter accepts every event.
     */
    public void query(List<AlarmEvent> results, AlarmFilter filter) {
        synchronized (this) {
            StateNode n = head;
            while (n != null) {
                AlarmEvent e = n.getEvent();
                if (filter == null || filter.passes(e)) {
                    results.add(e);
                }
                n = n.getNext();
            }
        }
    }

    /**
     * Linear scan matching on the event id. Returns null when no node carries that id.
     */
    public StateNode find(UUID nodeId) {
        synchronized (this) {
            StateNode n = head;
            while (n != null) {
                AlarmEvent e = n.getEvent();
                if (e.getId().equals(nodeId)) {
                    return n;
                }
                n = n.getNext();
            }
			return null;
        }
    }

    public void remove(StateNode node) {
        synchronized (this) {
            // Don't remove the node if it has already been pulled out of the chain.
            if (node.getPrev() == null && node.getNext() == null && head != node) {
                return;
            }
            // Must precede the unlinking below, because subclasses read the node's prev and next
            // to maintain their indexes.
            updateStats(node, false);
            if (head == node) {
                head = node.getNext();
            }
            if (tail == node) {
                tail = node.getPrev();
            }
            if (node.getPrev() != null)
                node.getPrev().setNext(node.getNext());
            if (node.getNext() != null)
                node.getNext().setPrev(node.getPrev());
            // Clearing the links makes a repeated remove hit the guard above. The node's owning
            // list is left as it was.
            node.setNext(null);
            node.setPrev(null);
        }
    }

    public AlarmEvent[] toEventArray() {
        AlarmEvent[] ret;
        synchronized (this) {
            ret = new AlarmEvent[size];
            StateNode node = head;
            int i = 0;
            // Bounded by both size and the links, so a mismatch between them cannot overrun the
            // array. Any unfilled slots stay null.
            while (i < size && node != null) {
                ret[i] = node.getEvent();
                node = node.getNext();
                i++;
            }
        }
        return ret;
    }

    public List<AlarmEvent> sublist(int startIndex) {
        List<AlarmEvent> ret;
        synchronized (this) {
            ret = new ArrayList<>();
            StateNode node = head;
            int i = 0;
            // Skips startIndex nodes. A start beyond the end yields an empty list, and a negative
            // start yields the whole list.
            while (i < startIndex && node != null) {
                node = node.getNext();
                i++;
            }
            while (node != null) {
                ret.add(node.getEvent());
                node = node.getNext();
            }
        }
        return ret;
    }

    public void clear() {
        synchronized (this) {
            // Nulling each node's owner makes later detach calls on them no-ops. The nodes' own
            // links are not cleared.
            StateNode n = head;
            while (n != null) {
                n.setCurrentList(null);
                n = n.getNext();
            }
            head = null;
            tail = null;
            size = 0;
        }
    }

    @Override
    public String toString() {
        return toStringCustom(false);
    }

    public String toStringShort() {
        return toStringCustom(true);
    }

    protected String toStringCustom(boolean shortStyle) {
        synchronized (this) {
            StringBuilder b = new StringBuilder();
            b.append("[");
            StateNode n = head;
            while (n != null) {
                AlarmEvent e = n.getEvent();
                if (shortStyle) {
                    // The short style prints only id and state per event, for example
                    // "[id1/state,id2/state]".
                    b.append(e.getId()).append("/").append(e.getState());
                } else {
                    b.append(n.getEvent());
                }
                n = n.getNext();
                if (n != null)
                    b.append(",");
            }
            b.append("]");
            return b.toString();
        }
    }

    @Override
    public Iterator<AlarmEvent> iterator() {
        // Not synchronized. The iterator starts from the current head and follows live links as it
        // goes.
        EventIterator itr = new EventIterator(head);
        itr.list = this;
        return itr;
    }

    protected static class EventIterator implements Iterator<AlarmEvent> {
        StateNode last = null;
        StateNode next;
        StateList list;

        public EventIterator(StateNode head) {
            this.next = head;
        }

        public boolean hasNext() {
            return next != null;
        }

        public AlarmEvent next() {
            AlarmEvent ret = next == null ? null : next.getEvent();
            last = next;
            // Advances before any remove, so removing the returned node does not break the walk.
            next = next.getNext();
            return ret;
        }

        public void remove() {
            if(last == null) return;
            // Locks the owning list when one is set so detach runs under the same monitor as other
            // list changes.
            synchronized (list != null ? list : this) {
                try {
                    last.lock();
                    last.detach();
                }
                catch(Exception ignored) { } finally {
                    last.unlock();
                }
            }
            // Cleared so a second remove without an intervening next does nothing.
            last = null;
        }
    }

}
