/*
 * Persists one alarm defined on a tag, identified by a generated Id that TagAlarmPropertyRecord
 * rows reference through their AlarmId key. TagId links the alarm to its TagRecord through the Tag
 * reference field.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class TagAlarmRecord extends PersistentRecord {

	public static final RecordMeta<TagAlarmRecord> META = new RecordMeta<TagAlarmRecord>(
	  TagAlarmRecord.class, "SQLTagAlarms");

	public static final IdentityField Id = new IdentityField(META);
	public static final LongField TagId = new LongField(META, "TagId");
	public static final ReferenceField<TagRecord> Tag = new ReferenceField<TagRecord>(META, TagRecord.META, "Tag",
	                                                                                  TagId);
	public static final StringField Name = new StringField(META, "Name");
	/**
	 * Defaults to an empty string, so a row stored without a path reads back as "" rather than
	 * null.
	 */
	public static final StringField Path = new StringField(META, "Path").setDefault("");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getId() {
		return getLong(Id);
	}

	public Long getTagId() {
		return getLong(TagId);
	}

}
