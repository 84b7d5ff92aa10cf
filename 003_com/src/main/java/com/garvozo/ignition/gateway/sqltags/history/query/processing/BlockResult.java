/*
 * Wraps the values produced for one block and lets callers read them level by level; getValue
 * records the level that getQuality and hasMore then use.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Arrays;

public class BlockResult {
	long blockId;
	QualifiedValue[] values;
	int lastLevel = 0;
	boolean interpolated;
	boolean provisional;

	public BlockResult(long blockId, QualifiedValue[] values, boolean interpolated, boolean provisional) {
		this.blockId = blockId;
		this.values = values;
		// An empty array is stored as null, so getQV never indexes position -1.
		if (values!=null && values.length == 0)
			this.values = null;
		this.interpolated = interpolated;
		this.provisional = provisional;
	}
	
	public long getBlockId() {
		return blockId;
	}

	public boolean isInterpolated() {
		return interpolated;
	}

	// levels beyond the end fall back to the last value
	protected QualifiedValue getQV(int level) {
		QualifiedValue qv = null;
		if(values!=null) {
			// With three values, level 5 gives values[2].
			qv = level >= values.length ? values[values.length - 1] : values[level];
		}
		return qv;
	}

	public Object getValue(int level) {
		lastLevel = level;
		QualifiedValue qv = getQV(lastLevel);
		return qv == null ? null : qv.getValue();
	}

	/**
	 * Gets the quality of the last value returned by {@link #getValue(int level)}.
	 */
	public QualityCode getQuality() {
		QualityCode ret;

		// Uses the level from the latest getValue call, or 0 before any call, so call getValue
		// first.
		QualifiedValue qv = getQV(lastLevel);

		ret = qv == null ? QualityCode.Bad_NotFound : 
			QualityCode.worstOf(qv.getQuality(),	provisional ? QualityCode.Good_Provisional : QualityCode.Good);

		return ret;
	}

	public boolean hasMore() {
		// With three values, this is true after reading level 1 and false after level 2.
		return values!=null && values.length-1 > lastLevel;
	}
	
	@Override
	public String toString() {
		return String.format("{id=%s, interpolated=%s, values=%s}", blockId, interpolated, Arrays.toString(values));
	}
}
