/*
 * Pairs a QualifiedValue with an int index and forwards value, quality and timestamp to it. In
 * loadValue the index selects the result column that receives the value.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

public class IndexedQualifiedValue implements QualifiedValue {
	int index;
	QualifiedValue value;

	public IndexedQualifiedValue(int index, QualifiedValue value) {
		this.index = index;
		this.value = value;
	}

	public IndexedQualifiedValue(int index, Object value, QualityCode quality, Date ts) {
		this.index = index;
		this.value = new BasicQualifiedValue(value,quality,ts);
	}

	public int index() {
		return index;
	}

	public Object getValue() {
		return value.getValue();
	}

	public QualityCode getQuality() {
		return value.getQuality();
	}

	public Date getTimestamp() {
		return value.getTimestamp();
	}

	/**
	 * Equal only to another IndexedQualifiedValue with the same index whose wrapped value also
	 * matches under the same includeTimestamp setting; any other type, even with identical data,
	 * gives false.
	 */
	public boolean equals(Object value, boolean includeTimestamp) {
		if (!(value instanceof IndexedQualifiedValue))
			return false;

		IndexedQualifiedValue o = (IndexedQualifiedValue) value;
		return (this.index() == o.index() && this.value.equals(o.value, includeTimestamp));
	}
}
