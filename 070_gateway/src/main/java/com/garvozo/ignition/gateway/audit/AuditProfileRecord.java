/*
 * Maps one stored audit profile row in the AuditProfiles table to typed getters. The static fields
 * define its columns and their rules: Name must be present and unique, Type is required, Retention
 * is required with a default of 90, and Migrated defaults to false.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class AuditProfileRecord extends PersistentRecord {

    /**
     * The field definitions below all pass META, which ties each column to this record type and
     * table.
     */
    public static final RecordMeta<AuditProfileRecord> META = new RecordMeta<>(AuditProfileRecord.class, "AuditProfiles");
    public static final IdentityField Id = new IdentityField(META);
    /**
     * Marked unique, so two stored profiles cannot share a name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);
    public static final IntField Retention = new IntField(META, "Retention", SFieldFlags.SMANDATORY).setDefault(90);
    /**
     * Starts as false on a new row. No getter here reads it.
     */
    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }

    public Long getId()
    {
        // Returns a Long object, unlike getRetention, which returns a primitive int.
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getDescription() {
        return getString(Description);
    }

    public String getType() {
        return getString(Type);
    }

    public int getRetention() {
        return getInt(Retention);
    }

}
