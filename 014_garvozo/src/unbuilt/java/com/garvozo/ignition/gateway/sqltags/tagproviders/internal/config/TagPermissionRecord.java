/*
 * Persists whether a role, optionally scoped to a zone, has read-write access to a tag, keyed by
 * tag id, role name, zone and path. setData writes all five columns at once and turns a null zone
 * or path into "", while getZone turns blank text back into null. Callers therefore see null for
 * "no zone" while the stored key column stays non-null. getZoneRole combines the role name and
 * that zone into the model's ZoneRole.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class TagPermissionRecord extends PersistentRecord {

	public static final RecordMeta<TagPermissionRecord> META = new RecordMeta<TagPermissionRecord>(
	  TagPermissionRecord.class, "TagPermissionRecord");

	public static final LongField TagId = new LongField(META, "TagId", SFieldFlags.SPRIMARY_KEY);
	/**
	 * RoleName is mandatory and part of the key, and defaults to "unknown" when it is not set.
	 */
	public static final StringField RoleName = new StringField(META, "RoleName", SFieldFlags.SMANDATORY,
	                                                           SFieldFlags.SPRIMARY_KEY).setDefault("unknown");
	public static final StringField Zone = new StringField(META, "Zone", SFieldFlags.SPRIMARY_KEY).setDefault("");
	public static final BooleanField HasRWAccess = new BooleanField(META, "HasRWAccess").setDefault(Boolean.FALSE);
	public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY).setDefault("");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getTagId() {
		return getLong(TagId);
	}

	public String getRoleName() {
		return getString(RoleName);
	}

	public String getZone() {
		String z = getString(Zone);
		// Blank covers null, "" and whitespace-only text, so a stored "  " returns null, just like
		// the "" that setData writes for a null zone.
		return StringUtils.isBlank(z) ? null : z;
	}

	public TagPermissionsModel.ZoneRole getZoneRole() {
		return new TagPermissionsModel.ZoneRole(getRoleName(), getZone());
	}

	public boolean getAccess() {
		return getBoolean(HasRWAccess);
	}

	public String getOverridePath() {
		return getString(Path);
	}


	/**
	 * roleName is stored as given with no null substitution, unlike zone and overridePath.
	 */
	public void setData(Long tagId, String roleName, String zone, boolean hasRWAccess, String overridePath) {
		setLong(TagId, tagId);
		setString(RoleName, roleName);
		setString(Zone, zone == null ? "" : zone);
		setBoolean(HasRWAccess, hasRWAccess);
		setString(Path, overridePath == null ? "" : overridePath);
	}
}
