/*
 * Defines a locally persisted record keyed only by security zone that holds one integer priority
 * per zone, defaulting to 0. The field objects register against META, and getMeta hands that meta
 * back to the persistence layer. The stored name "SecuredEntityZonePolicy" differs from the class
 * name. The getters and the setter go through the base record's typed accessors for the ZoneId and
 * Priority columns.
 */
package com.garvozo.ignition.gateway.gan.security.config;

import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent record that holds the priority of a security zone.
 */
@Deprecated(since = "8.3.0")
public class SecurityEntityZonePolicy extends PersistentRecord
{
    /**
     * Must stay above the fields, which receive it while the class is statically initialized.
     */
    public static final RecordMeta<SecurityEntityZonePolicy> META = new RecordMeta<>(SecurityEntityZonePolicy.class, "SecuredEntityZonePolicy");
    public static final LongField ZoneId = new LongField(META, "ZoneId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<SecurityZoneRecord> Zone = new ReferenceField<>(META, SecurityZoneRecord.META, "Zone", ZoneId);

    //Non Keyed Values
    public static final IntField Priority = new IntField(META, "Priority").setDefault(0);

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }

    public Long getZoneId()
    {
        return getLong(ZoneId);
    }

    public int getPriority()
    {
        return getInt(Priority);
    }

    public void setPriority(int value)
    {
        setInt(Priority, value);
    }
}
