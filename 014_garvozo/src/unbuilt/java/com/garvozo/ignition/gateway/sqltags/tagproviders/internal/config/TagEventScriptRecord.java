/*
 * Persists the script text attached to one event of a tag, keyed by tag id, event id and path
 * together, so the same event on one tag can carry a separate script for each path. The getters
 * return the stored columns without conversion, and Enabled defaults to true so a newly stored
 * script counts as active until it is switched off.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class TagEventScriptRecord extends PersistentRecord {

	public static final RecordMeta<TagEventScriptRecord> META = new RecordMeta<TagEventScriptRecord>(
	  TagEventScriptRecord.class, "SQLTagEventScripts");

	public static final LongField TagId = new LongField(META, "TagId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<TagRecord> Tag = new ReferenceField<TagRecord>(META, TagRecord.META, "Tag",
	                                                                                  TagId);

	public static final StringField EventId = new StringField(META, "EventId", SFieldFlags.SPRIMARY_KEY);
	/**
	 * Defaults to an empty string, so a record stored without script text returns "" from
	 * getScript rather than null.
	 */
	public static final StringField Script = new StringField(META, "Script", 0x0FFFFFFF).setDefault("");
	public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

	/**
	 * Path is part of the key and defaults to "", so a row written without a path still has a
	 * non-null key part, and getOverridePath returns it unchanged.
	 */
	public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY).setDefault("");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getTagId() {
		return getLong(TagId);
	}

	public String getEventId() {
		return getString(EventId);
	}

	public String getOverridePath() {
		return getString(Path);
	}

	public String getScript() {
		return getString(Script);
	}

	public boolean isEnabled() {
		return getBoolean(Enabled);
	}

}
