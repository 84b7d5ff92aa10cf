/*
 * Persists one named property of a tag alarm as a row keyed by the alarm id and the property name,
 * with the value held in one of three typed columns. getValue and getTypeClass check those columns
 * in the same order, integer, then string, then double, so the first non-null column decides both
 * the returned value and its reported type class. The row also links to its alarm and its tag
 * through reference fields, and BindType records whether the property is bound.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.io.Serializable;

import fenmevik.dataset.SFieldFlags;

public class TagAlarmPropertyRecord extends PersistentRecord {

	public static final RecordMeta<TagAlarmPropertyRecord> META = new RecordMeta<TagAlarmPropertyRecord>(
			TagAlarmPropertyRecord.class, "SQLTagAlarmProp");

	/**
	 * AlarmId and Name together form the primary key, so an alarm holds at most one row per
	 * property name.
	 */
	public static final LongField AlarmId = new LongField(META, "AlarmId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<TagAlarmRecord> Alarm = new ReferenceField<TagAlarmRecord>(META, TagAlarmRecord.META, "Alarm", AlarmId);
	public static final LongField TagId = new LongField(META, "TagId");
	public static final ReferenceField<TagRecord> Tag = new ReferenceField<TagRecord>(META, TagRecord.META, "Tag", TagId);
	public static final StringField Name = new StringField(META, "Name", SFieldFlags.SPRIMARY_KEY);
	public static final LongField IntVal = new LongField(META, "IntVal");
	public static final StringField StrVal = new StringField(META, "StrVal");
	public static final DoubleField DoubleVal = new DoubleField(META, "DoubleVal");
	/**
	 * The default of -1 makes isBound false until a non-negative bind type is stored.
	 */
	public static final IntField BindType = new IntField(META, "BindType").setDefault(-1);


	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getAlarmId() {
		return getLong(AlarmId);
	}

	public String getName() {
		return getString(Name);
	}

	public int getBindType() {
		return getInt(BindType);
	}

	public boolean isBound() {
		return getBindType() >= 0;
	}


	/**
	 * The precedence matches getTypeClass, so a row with IntVal 5 and StrVal also set returns the
	 * Long 5 and reports Integer.
	 */
	public Serializable getValue() {
		Object val;
		if (!isNull(IntVal))
			val = getLong(IntVal);
		else if (!isNull(StrVal))
			val = getString(StrVal);
		else
			val = getDouble(DoubleVal);

		return (Serializable) val;
	}

	/**
	 * A row with only DoubleVal set, or with none of the three value columns set, reports Float.
	 */
	public DataTypeClass getTypeClass() {
		if (!isNull(IntVal))
			return DataTypeClass.Integer;
		else if (!isNull(StrVal))
			return DataTypeClass.String;
		else
			return DataTypeClass.Float;
	}
}
