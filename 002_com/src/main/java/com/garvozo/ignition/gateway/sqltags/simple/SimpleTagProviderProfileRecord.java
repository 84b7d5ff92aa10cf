/*
 * Persistent record for the local database table SimpleTagProviderProfile, with one row per
 * provider name holding a numeric provider id and a non-use counter. The typed accessors read and
 * write through the static field descriptors declared against META.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class SimpleTagProviderProfileRecord extends PersistentRecord {

	public static final RecordMeta<SimpleTagProviderProfileRecord> META =
			new RecordMeta<SimpleTagProviderProfileRecord>(SimpleTagProviderProfileRecord.class,
					"SimpleTagProviderProfile");

	/**
	 * Name is the primary key, so each provider name maps to at most one row.
	 */
	public static final StringField Name = new StringField(META, "Name",
			SFieldFlags.SPRIMARY_KEY);
	public static final LongField ProviderId = new LongField(META, "ProviderId");
	public static final IntField NonUseCount = new IntField(META, "NonUseCount");
	

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public String getName() {
		return getString(Name);
	}

	public void setName(String value) {
		setString(Name, value);
	}

	public long getProviderId() {
		return getLong(ProviderId);
	}

	public void setProviderId(long value) {
		setLong(ProviderId, value);
	}
	
	/**
	 * Only a reset of the counter is exposed here, and it writes zero.
	 */
	public void resetUseCount() {
		setInt(NonUseCount, 0);
	}
	
}
