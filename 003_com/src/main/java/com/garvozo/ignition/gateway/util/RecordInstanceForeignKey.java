/*
 * Pairs a record instance with the scalar field that serves as its foreign key; both are set at
 * construction and returned unchanged by the getters.
 */
package com.garvozo.ignition.gateway.util;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;

public class RecordInstanceForeignKey {
	private SRecordInstance record;
	private SFieldScalar foreignKey;
	
	public RecordInstanceForeignKey (SRecordInstance record, SFieldScalar foreignKey) {
		this.record = record;
		this.foreignKey = foreignKey;
	}
	
	public SRecordInstance getRecord() {
		return record;
	}
	
	public SFieldScalar getForeignKey() {
		return foreignKey;
	}
}
