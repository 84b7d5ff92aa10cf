/*
 * A HistoryNode that forwards every call, including its list links, to a replaceable delegate, so
 * the node can sit in the linked list before its real column exists. Built from a name, it starts
 * with an Integer-typed error column of Bad_NotFound quality. setDelegate moves the old delegate's
 * neighbours onto the new one and then re-sorts this node by its new maxAvailableTime.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;

public class DelegatingHistoryNode implements HistoryNode {
	HistoryNode delegate;
	public DelegatingHistoryNode(String name) {
		delegate = new ErrorHistoryColumn(name, DataTypeClass.Integer, QualityCode.Bad_NotFound);
	}

	public DelegatingHistoryNode(HistoryNode delegate) {
		this.delegate = delegate;
	}

	public void setDelegate(HistoryNode delegate) {
		// The old delegate is kept only long enough to copy its prev/next links; a null previous
		// delegate means no links are copied.
		HistoryNode prevDel = this.delegate;
		this.delegate = delegate;

		if (prevDel != null) {
			this.delegate.setPrevious(prevDel.getPrevious());
			this.delegate.setNext(prevDel.getNext());
		}

		// The new delegate can report a different maxAvailableTime, so the node is moved to its
		// sorted place; the swaps go through this wrapper, whose setNext/setPrevious write to the
		// new delegate.
		AbstractHistoryNode.sortNode(this);
	}

	public HistoryNode getDelegate() {
		return delegate;
	}

	public DataTypeClass getDataType() {
		return delegate.getDataType();
	}

	public String getName() {
		return delegate.getName();
	}

	public Object getValue(long blockId, int level) {
		return delegate.getValue(blockId, level);
	}

	public QualityCode getQuality() {
		return delegate.getQuality();
	}

	public boolean hasMore() {
		return delegate.hasMore();
	}

	public boolean wasValueInterpolated() {
		return delegate.wasValueInterpolated();
	}

	public long maxAvailableTime() {
		return delegate.maxAvailableTime();
	}

	public void markCompleted(long time) {
		delegate.markCompleted(time);
	}

	public HistoryNode getNext() {
		return delegate.getNext();
	}

	public void setNext(HistoryNode node) {
		delegate.setNext(node);
	}

	public HistoryNode getPrevious() {
		return delegate.getPrevious();
	}

	public void setPrevious(HistoryNode node) {
		delegate.setPrevious(node);
	}
}
