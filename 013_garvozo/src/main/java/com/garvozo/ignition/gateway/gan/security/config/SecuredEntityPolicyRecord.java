/*
 * Defines the schema of a locally persisted record that stores one string value for each
 * combination of security zone, entity ID and property name. Those three columns together form the
 * primary key. Every field object registers against META, and getMeta returns that same instance,
 * so the persistence layer can reach the record's name and columns through any record. The zone
 * appears twice: as the raw ZoneId key column, and as a Zone reference to a security zone record
 * that is built on that column.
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
 * Persistent record holding the value of a secured entity's property for a security zone.
 */
@Deprecated(since = "8.3.0")
public class SecuredEntityPolicyRecord extends PersistentRecord
{
    /**
     * Static initializers run in textual order, and the fields below pass META to their
     * constructors, so META must stay declared first or they would receive null.
     */
    public static final RecordMeta<SecuredEntityPolicyRecord> META = new RecordMeta<>(
        SecuredEntityPolicyRecord.class, "SecuredEntityPolicy");
    public static final LongField ZoneId =
        new LongField(META, "ZoneId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<SecurityZoneRecord> Zone = new ReferenceField<>(META, SecurityZoneRecord.META,
        "Zone", ZoneId);

    public static final StringField EntityId = new StringField(META, "EntityId", SFieldFlags.SPRIMARY_KEY);
    public static final StringField PropName = new StringField(META, "PropName", SFieldFlags.SPRIMARY_KEY);
    public static final StringField Value = new StringField(META, "Value");

    public static final IntField NonUseCount =
        new IntField(META, "NonUseCount").setDefault(0);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
