/*
 * Persistent record holding one property value of one secured entity in one security zone. ZoneId,
 * EntityId and PropName together form the primary key, so each property has one row per entity per
 * zone, and its value is kept as a string. Zone links the ZoneId column to a SecurityZoneRecord.
 */
package com.garvozo.ignition.gateway.gan.security.config;

import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * The database record used to store a Secured Entity's policy.
 * A policy consists of the splicing of entityId, property, and value into
 * a set of PropertySet instances.
 *
 * This record also holds a NonUseCount value.
 *
 */
public class SecuredEntityPolicyRecord extends PersistentRecord {

	/**
	 * Threshold kept beside the NonUseCount column; no comparison against it is made inside this
	 * record.
	 */
	public static final int NON_USE_LIMIT = 3;
	public static final RecordMeta<SecuredEntityPolicyRecord> META = new RecordMeta<>(SecuredEntityPolicyRecord.class,
            "SecuredEntityPolicy");

	public static final LongField ZoneId = new LongField(META, "ZoneId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<SecurityZoneRecord> Zone = new ReferenceField<>(META, SecurityZoneRecord.META, "Zone", ZoneId);
	public static final StringField EntityId = new StringField(META, "EntityId", SFieldFlags.SPRIMARY_KEY);
	public static final StringField PropName = new StringField(META, "PropName", SFieldFlags.SPRIMARY_KEY);
	public static final StringField Value = new StringField(META, "Value");
	public static final IntField NonUseCount = new IntField(META, "NonUseCount").setDefault(0);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getPropertyName() { return getString(PropName); }
    public String getPropertyValue() {return getString(Value); }

	public void setPropertyValue(String val) { setString(Value, val); }

	public String getEntityId() { return getString(EntityId); }

	/**
	 * Read-modify-write of the stored count: a new row starts at the default 0 and reads 3 after
	 * three calls, equal to NON_USE_LIMIT.
	 */
	public void incrementNonUse() {
		setInt(NonUseCount, getInt(NonUseCount) + 1);
	}

}
