package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Alarm event node list that may be sorted in an implementation defined manner. 
 * All append/insert and remove operations are synchronized.
 * 
 */
public abstract class StateList implements Iterable<AlarmEvent> {
	
	/**
	 * head and tail are null together when the list is empty. They are only changed while holding
	 * this list's monitor.
	 */
	protected StateNode head;
	protected StateNode tail;
	int size = 0;
	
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
	
	@Nullable
	public AlarmEvent getFirstEvent() {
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
	 * Adds or replaces by event id. An existing node is unlinked and reused with the new event, so
	 * it is re-sorted rather than duplicated.
	 */
	public void add(AlarmEvent event) {
		synchronized(this) {
			StateNode n = find(event.getId());
			if (n != null) {
				try{
					// An interrupt while waiting for the node lock leaves the node linked, so the
					// add is abandoned. unlock only clears a lock that is actually held.
					n.lock();
					n.detach();
				} catch(InterruptedException err) {
					Thread.currentThread().interrupt();
					return;
				} finally {
					n.unlock();
				}
				n.setEvent(event);
			}
			else {
				n = new StateNode(event);
			}
			add(n);
		}
	}
	
	public void addAll(StateList list) {
		synchronized(this) {
			// Holds this list's monitor only. The source list is walked through its unsynchronized
			// iterator.
			Iterator<AlarmEvent> evtItr = list.iterator();
			while (evtItr.hasNext()) add(evtItr.next());
		}
	}
	
	public void remove(AlarmEvent event) {
		synchronized(this) {
			StateNode n = find(event.getId());
			if (n != null) {
				try{
					n.lock();
					n.detach();
				} catch(InterruptedException err) {
				} finally {
					n.unlock();
				}
			}
		}
	}
	
	/**
	 * Links the node after the point the subclass picks. updateStats runs last, so subclasses see
	 * the final prev and next links.
	 */
	public void add(StateNode node) {
		synchronized(this) {
			node.setCurrentList(this);
			StateNode insPoint = findInsertionPoint(node);
			node.setPrev(insPoint);
			if (insPoint != null) {
				StateNode next = insPoint.getNext();
				insPoint.setNext(node);
				node.setNext(next);
				if (next != null) 
					next.setPrev(node);
				else tail = node;
			}
			else {
				if (head != null) {
					node.setNext(head);
					head.setPrev(node);
				}
				head = node;
				if (tail == null) {
					tail = node;
				}
			}
			updateStats(node, true);
		}
	}
	
	/**
	 * Returns the node after which newNode goes, or null to make it the new head. It is called
	 * before newNode is linked.
	 */
	protected abstract StateNode findInsertionPoint(StateNode newNode);

	/**
	 * Called to update collection-specific statistics when a node is added or removed from this list. 
	 */
	protected void updateStats(StateNode node, boolean add) {
		if (add) size++;
		else size--;
	}

	/**
	 * Query the event nodes in sort order, optionally using a filter. 
	 */
	public void query(List<AlarmEvent> results, AlarmFilter filter) {
		synchronized(this) {
			StateNode n = head;
			AlarmEvent e;
			while(n != null) {
				e = n.getEvent();
				if (filter == null || filter.passes(e)) results.add(e);
				n = n.getNext();
			}
		}
	}
	
	/**
	 * Find the node for an alarm event with the given UUID. Returns null if no match is found.
	 */
	public StateNode find(UUID nodeId) {
		synchronized(this) {
			StateNode n = head;
			AlarmEvent e;
			while(n != null) {
				// Assumes every node holds an event with a non-null id.
				if ((e = n.getEvent()).getId().equals(nodeId)) return n;
				n = n.getNext();
			}
			return null;
		}
	}

	/**
	 * Remove the specified node from the list.
	 */
	public void remove(StateNode node) {
		synchronized(this) {
			// if we've already been detached, do nothing.
			if(node.getPrev() == null && node.getNext() == null && head != node) return;
			// Runs before unlinking, because subclasses read prev and next to find priority run
			// boundaries.
			updateStats(node, false);
			if (head == node) head = node.getNext();
			if (tail == node) tail = node.getPrev();
			if (node.getPrev() != null) node.getPrev().setNext(node.getNext());
			if (node.getNext() != null) node.getNext().setPrev(node.getPrev());
			node.setNext(null);
			node.setPrev(null);
		}
	}
	
	/**
	 * Returns the contents of the list as an array of AlarmEvent instances. 
	 */
	public AlarmEvent[] toEventArray() {
		synchronized(this) {
			AlarmEvent[] ret = new AlarmEvent[size];
			StateNode node = head;
			// Bounded by both size and the links, so a drifting count cannot overrun the array;
			// any unfilled slots stay null.
			for(int i = 0; i < size && node != null; node = node.getNext(), i++) {
				ret[i] = node.getEvent();
			}
			return ret;
		}
	}
	
	/**
	 * Returns a copy of the list's contents as a list of AlarmEvent instances starting from the supplied zero-index.
	 */
	public List<AlarmEvent> sublist(int startIndex) {
		synchronized(this) {
			List<AlarmEvent> ret = new ArrayList<AlarmEvent>();
			StateNode node = head;
			// Skips startIndex nodes. A start past the end gives an empty list, and a negative
			// start gives the whole list.
			for(int i = 0; i < startIndex && node != null; node = node.getNext(), i++) {}
			while(node != null) {
				ret.add(node.getEvent());
				node = node.getNext();
			}
			return ret;
		}
	}
	
	public void clear() {
		synchronized(this) {
			StateNode n = head;
			while(n != null) {
				// Only clears each node's list reference; the node links are left as they are, and
				// the list simply forgets its head.
				n.setCurrentList(null);
				n = n.getNext();
			}
			head = tail = null;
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
		synchronized(this) {
			StringBuilder b = new StringBuilder();
			b.append("[");
			StateNode n = head;
			AlarmEvent e;
			while(n != null) {
				e = n.getEvent();
				if (shortStyle) 
					b.append(e.getId().toString()).append("/").append(e.getState().toString());
				else b.append(n.getEvent().toString());
				n = n.getNext();
				if (n != null) b.append(",");
			}
			b.append("]");
			return b.toString();
		}
	}
	
	@Override
	public Iterator<AlarmEvent> iterator() {
		// Not synchronized, and it reads live links. Changing the list while iterating can skip or
		// repeat nodes.
		EventIterator itr = new EventIterator(head);
		itr.list = this;
		return itr;
	}

	protected static class EventIterator implements Iterator<AlarmEvent> {
		StateNode last = null, next;
		StateList list;
		public EventIterator(StateNode head) {
			next = head;
		}
		
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		@Override
		public AlarmEvent next() {
			AlarmEvent ret = next == null ? null : next.getEvent();
			last = next;
			// Calling next() past the end throws NullPointerException instead of
			// NoSuchElementException.
			next = next.getNext();
			return ret;
		}
		
		@Override
		public void remove() {
			if (last == null) return;
			synchronized (list != null ? list : this) {
				try {
					last.lock();
					last.detach();
				} catch(Exception err) {
				} finally {
					last.unlock();
				}
			}
			last = null;
		}
	
	}

}
