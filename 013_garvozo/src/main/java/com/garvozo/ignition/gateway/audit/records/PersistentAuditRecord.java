/*
 * Maps one stored audit event to a row of the AUDIT_EVENTS table and exposes it through both
 * AuditRecord interfaces it implements. setAll fills the event columns from any common
 * AuditRecord, and each getter reads one column back. The owning profile is kept apart from the
 * event data, because setAll sets neither ProfileId nor Id.
 */
package com.garvozo.ignition.gateway.audit.records;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditRecord;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Date;

/**
 * One audit event stored in the internal database by an internal audit profile, the profile being
 * given by its id. Read to move the events of such profiles into local audit files.
 */
@Deprecated(since = "8.3.0")
public class PersistentAuditRecord extends PersistentRecord
    implements AuditRecord, com.garvozo.ignition.common.audit.AuditRecord {

    /**
     * Declared first since every field below is built against it in textual order; the table and
     * column names here are upper case, unlike those of the settings records.
     */
    public static final RecordMeta<PersistentAuditRecord> META =
        new RecordMeta<>(PersistentAuditRecord.class, "AUDIT_EVENTS");

    /**
     * Generated row id; setAll leaves it alone.
     */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * No key flag, so many events may share one profile id; Profile resolves the id to the
     * AuditProfileRecord.
     */
    public static final LongField ProfileId = new LongField(META, "PROFILE_ID");
    public static final ReferenceField<AuditProfileRecord> Profile =
        new ReferenceField<>(META, AuditProfileRecord.META, "Profile", ProfileId);

    /**
     * Apart from this date, the event data is stored as text, except StatusCode and
     * OriginatingContext, which are ints.
     */
    public static final DateField Timestamp = new DateField(META, "EVENT_TIMESTAMP");
    public static final StringField Actor = new StringField(META, "ACTOR");
    public static final StringField ActorHost = new StringField(META, "ACTOR_HOST");
    public static final StringField Action = new StringField(META, "ACTION");
    public static final StringField ActionTarget = new StringField(META, "ACTION_TARGET");
    public static final StringField ActionValue = new StringField(META, "ACTION_VALUE");
    public static final IntField StatusCode = new IntField(META, "STATUS_CODE");
    public static final StringField OriginatingSystem = new StringField(META, "ORIGINATING_SYSTEM");
    public static final IntField OriginatingContext = new IntField(META, "ORIGINATING_CONTEXT");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Copies every field of the event into this record.
     */
    public void setAll(com.garvozo.ignition.common.audit.AuditRecord event) {
        // Copies nine columns, one for each getter of the common interface; the row's id and
        // ProfileId are not set here, so a caller that needs the profile sets it separately.
        setDate(Timestamp, event.getTimestamp());
        setString(Actor, event.getActor());
        setString(ActorHost, event.getActorHost());
        setString(Action, event.getAction());
        setString(ActionTarget, event.getActionTarget());
        setString(ActionValue, event.getActionValue());
        setInt(StatusCode, event.getStatusCode());
        setString(OriginatingSystem, event.getOriginatingSystem());
        setInt(OriginatingContext, event.getOriginatingContext());
    }

    /**
     * Each getter below reads back the single column that setAll filled from the getter of the
     * same name.
     */
    @Override
    public String getActor() {
        return getString(Actor);
    }

    @Override
    public String getActorHost() {
        return getString(ActorHost);
    }

    @Override
    public String getAction() {
        return getString(Action);
    }

    @Override
    public String getActionTarget() {
        return getString(ActionTarget);
    }

    @Override
    public String getActionValue() {
        return getString(ActionValue);
    }

    @Override
    public int getStatusCode() {
        return getInt(StatusCode);
    }

    @Override
    public Date getTimestamp() {
        // Reads the DateField that setAll filled through setDate.
        return getTimestamp(Timestamp);
    }

    @Override
    public String getOriginatingSystem() {
        return getString(OriginatingSystem);
    }

    @Override
    public int getOriginatingContext() {
        return getInt(OriginatingContext);
    }
}
