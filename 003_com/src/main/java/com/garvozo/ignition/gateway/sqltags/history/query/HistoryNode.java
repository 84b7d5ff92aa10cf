package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Node containing data for a single input history, and pointers to link it to a HistoryBlock.
 *
 *
 */

public interface HistoryNode {


	/** Gets the data type for the result of this history source column. */
	DataTypeClass getDataType();

	/** Gets the column name for this HistoryNode. */
	String getName();

	/**
	 * @return the value of this input source for the given block. This is only defined if this
	 *         source is the primary source for the given block.
	 */
	Object getValue(long blockId, int level);


	/**
	 * Quality of the current value for this node.
	 */
	QualityCode getQuality();
	boolean hasMore();
	boolean wasValueInterpolated();

	/**
	 * The time up to which this node has data; AbstractHistoryNode keeps its linked list sorted on
	 * it in ascending order.
	 */
	long maxAvailableTime();

	void markCompleted(long time);

	/**
	 * Links form the doubly linked list that sortNode() reorders; a null next marks the tail.
	 */
	HistoryNode getNext();
	
	void setNext(HistoryNode node);
	
	HistoryNode getPrevious();

	void setPrevious(HistoryNode node);	
}
