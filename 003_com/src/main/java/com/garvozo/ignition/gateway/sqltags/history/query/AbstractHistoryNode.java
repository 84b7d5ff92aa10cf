package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Implementation which handles very basic properties of type, name, time, as well as
 * state the node needs to handle being part of a doubly linked list of history nodes
 * being managed by a HistoryBlock.
 *
 *
 *
 */

public abstract class AbstractHistoryNode implements HistoryNode {
	/**
	 * The name is fixed at construction; the data type may be set later.
	 */
	private String name;
	protected DataTypeClass type;
	private long nextTime;
	private boolean errored = false;
	private QualityCode errorCode = null;

	public AbstractHistoryNode(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	public DataTypeClass getDataType() {
		return type;
	}

	public void setDataType(DataTypeClass type) {
		this.type = type;
	}

	public boolean isErrored() {
		return errored;
	}

	public void setErrored(QualityCode code) {
		this.errored = true;
		this.errorCode = code;
	}

	public QualityCode getErrorCode() {
		return errorCode;
	}

	/** {@inheritDoc} */
	public long maxAvailableTime() {
		// An errored node reports Long.MAX_VALUE so sortNode() pushes it to the tail of the list.
		if (errored)
			return Long.MAX_VALUE;
		return nextTime;
	}
	
	protected void setNextAvailableTime(long time) {
		this.nextTime = time;
		// Any time change re-sorts the node in place, keeping the list ordered by
		// maxAvailableTime.
		sortNode(this);
	}

	
	/**
	 * Links are volatile and the accessors synchronized per node, but a swap touches several nodes
	 * and takes no common lock.
	 */
	private volatile HistoryNode prevNode = null;
	private volatile HistoryNode nextNode = null;

	/** {@inheritDoc} */
	public synchronized HistoryNode getNext() {
		return nextNode;
	}

	/** {@inheritDoc} */
	public synchronized void setNext(HistoryNode node) {
		nextNode = node;
	}

	/** {@inheritDoc} */
	public synchronized HistoryNode getPrevious() {
		return prevNode;
	}

	/**
	 * No-op by default; subclasses that track completion override it.
	 */
	public void markCompleted(long time) {}

	/** {@inheritDoc} */
	public synchronized void setPrevious(HistoryNode node) {
		prevNode = node;
	}

	/**
	 * Bubbles one node forward, then backward, to its place in ascending maxAvailableTime; it
	 * assumes every other node is already in order.
	 */
	protected static void sortNode(HistoryNode node) {
		// First check in the forward direction
		while ((node.getNext() != null) && (node.getNext().maxAvailableTime() < node.maxAvailableTime())) {
			swapNodes(node, node.getNext());
		}

		// Then check in the backwards direction
		while ((node.getPrevious() != null) && (node.getPrevious().getPrevious() != null) &&
				(node.getPrevious().maxAvailableTime() > node.maxAvailableTime())) {
			swapNodes(node.getPrevious(), node);
		}
	}

	/**
	 * Code for performing nodewise swaps.
	 * 
	 */
	protected static void swapNodes(final HistoryNode a, final HistoryNode b) {
		// Neighbours are captured before relinking, because the setters below overwrite the links
		// they come from.
		final HistoryNode aPrev = a.getPrevious();
		final HistoryNode bNext = b.getNext();

		// When a has no previous node, b becomes the new head; anything outside the list holding a
		// reference to a is not updated.
		if (aPrev != null) {
			aPrev.setNext(b);
		}
		b.setPrevious(aPrev);

		b.setNext(a);
		a.setPrevious(b);
		a.setNext(bNext);

		if (bNext != null) {
			bNext.setPrevious(a);
		}
	}
}
