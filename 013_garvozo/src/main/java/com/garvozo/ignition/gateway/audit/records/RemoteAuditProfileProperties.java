/*
 * Declares one settings row per audit profile that forwards its events to another system, with
 * typed accessors over its columns. Only the target system and target profile have setters; store
 * and forward and the maximum group size are only read here.
 */
package com.garvozo.ignition.gateway.audit.records;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * The settings row of an audit profile that forwards its events to a profile of another gateway,
 * keyed by the id of its {@link AuditProfileRecord}.
 */
@Deprecated(since = "8.3.0")
public class RemoteAuditProfileProperties extends PersistentRecord {

    /**
     * Declared first because each field below is built against it.
     */
    public static final RecordMeta<RemoteAuditProfileProperties> META =
        new RecordMeta<>(RemoteAuditProfileProperties.class, "RemoteAuditProfileProperties");

    /**
     * The primary key allows one row per profile; Profile resolves the id to the
     * AuditProfileRecord.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AuditProfileRecord> Profile =
        new ReferenceField<>(META, AuditProfileRecord.META, "Profile", ProfileId);

    /**
     * Both targets are mandatory and have no default, so a row must set each one, for example
     * through setTargetSystem and setTargetProfile.
     */
    public static final StringField TargetSystem = new StringField(META, "TargetSystem", SFieldFlags.SMANDATORY);
    public static final StringField TargetProfile = new StringField(META, "TargetProfile", SFieldFlags.SMANDATORY);
    /**
     * Store and forward is on unless a row turns it off; MaxGroupSize reads as 0 when unset.
     */
    public static final BooleanField UseStoreAndForward = new BooleanField(META, "UseStoreAndForward").setDefault(true);
    public static final IntField MaxGroupSize = new IntField(META, "MaxGroupSize").setDefault(0);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getTargetSystem() {
        return getString(TargetSystem);
    }

    public void setTargetSystem(String system) {
        setString(TargetSystem, system);
    }

    public String getTargetProfile() {
        return getString(TargetProfile);
    }

    public void setTargetProfile(String profile) {
        setString(TargetProfile, profile);
    }

    public boolean isUseStoreAndForward() {
        return getBoolean(UseStoreAndForward);
    }

    public int getMaxGroupSize() {
        return getInt(MaxGroupSize);
    }
}
