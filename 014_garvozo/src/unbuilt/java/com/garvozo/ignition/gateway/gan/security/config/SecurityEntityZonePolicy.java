/*
 * Persistent record storing one integer Priority per security zone. ZoneId is the sole primary key
 * and Zone references the matching SecurityZoneRecord. The table is named SecuredEntityZonePolicy,
 * which differs from the class name.
 */
package com.garvozo.ignition.gateway.gan.security.config;

import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

public class SecurityEntityZonePolicy extends PersistentRecord {

	public static final RecordMeta<SecurityEntityZonePolicy> META = new RecordMeta<>(SecurityEntityZonePolicy.class, "SecuredEntityZonePolicy");

    public static final LongField ZoneId = new LongField(META, "ZoneId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<SecurityZoneRecord> Zone = new ReferenceField<SecurityZoneRecord>(META, SecurityZoneRecord.META, "Zone", ZoneId);
	/**
	 * A row created without an explicit priority reads 0.
	 */
	public static final IntField Priority = new IntField(META, "Priority").setDefault(0);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getZoneId() { return getLong(ZoneId); }
    public int getPriority() { return getInt(Priority); }

    public void setPriority(int i) { setInt(Priority, i); }
}
