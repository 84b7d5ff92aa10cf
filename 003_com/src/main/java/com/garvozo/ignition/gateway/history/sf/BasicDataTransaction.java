/*
 * Collects HistoricalData items into one transaction that can itself be grouped. Each addData call
 * appends an item, adopts that item's flavor and adds its data count to a running total. The
 * signature comes from the first item and the group id from the current flavor. groupData merges
 * another item through addData, so a grouped batch carries the flavor of the item added last.
 */
package com.garvozo.ignition.gateway.history.sf;

import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.GroupableData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;

import java.util.ArrayList;
import java.util.List;

public class BasicDataTransaction implements DataTransaction, GroupableData {

	private static final long serialVersionUID = 1L;
	List<HistoricalData> data;
	String logger;
	HistoryFlavor flavor;
	int cnt;

	
	public BasicDataTransaction() {
		
	}
	
	public BasicDataTransaction(String logger) {
		this.logger = logger;
	}
	
	public BasicDataTransaction(String logger, HistoryFlavor flavor) {
		this(logger);
		this.flavor = flavor;
	}
	
	/**
	 * Returns "Unknown" when the list is null or empty; otherwise the first item's signature
	 * stands for the whole transaction.
	 */
	public String getSignature() {
		if (data == null || data.size() == 0) {
			return "Unknown";
		}
		HistoricalData t = data.get(0);
		return t.getSignature();
	}
	
	@Override
	public List<HistoricalData> getData() {
		return data;
	}

	public void setData(List<HistoricalData> data) {
		this.data = data;
	}

	
	/**
	 * The list is created on the first add. Example: adding items with counts 3 and 5 leaves cnt
	 * at 8, with the flavor taken from the second item.
	 */
	public synchronized void addData(HistoricalData value) {
		if (data == null) {
			data = new ArrayList<HistoricalData>();
		}
		data.add(value);
		this.flavor = value.getFlavor();
		cnt += value.getDataCount();
	}
	
	@Override
	public int getDataCount() {
		// Only addData changes this total; setData replaces the list but leaves the total as it
		// was.
		return cnt;
	}

	/**
	 * @return the flavor
	 */
	@Override
    public HistoryFlavor getFlavor() {
		return flavor;
	}

	/**
	 * @param flavor the flavor to set
	 */
	public void setFlavor(HistoryFlavor flavor) {
		this.flavor = flavor;
	}

	/**
	 * @return the logger
	 */
	public String getLoggerName() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLoggerName(String logger) {
		this.logger = logger;
	}
	
	
	public boolean isEmpty() {
		return getDataCount() == 0;
	}


	/**
	 * Needs flavor to be set by a constructor, setFlavor or addData, because toString is called on
	 * it directly.
	 */
	@Override
	public String getGroupId() {
		return this.flavor.toString();
	}


	/**
	 * other must be a HistoricalData because it is cast and added. Returning this lets the caller
	 * keep grouping into the same transaction.
	 */
	@Override
	public GroupableData groupData(GroupableData other) {
		addData((HistoricalData)other);
		return this;
	}
}
