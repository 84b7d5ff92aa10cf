/*
 * Maps one stored alert occurrence to a row of the AlertLog record type and exposes it as an
 * AlertEvent. setEventInfo and setActive create a row with its identity, severity number, active
 * value and active time. setCleared and setAcknowledged complete the row later. The status methods
 * derive the alert's state only from which timestamps are present.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Date;

import fenmevik.dataset.SFieldFlags;

public class PersistentAlertStorageRecord extends PersistentRecord implements AlertEvent {

    public static final RecordMeta<PersistentAlertStorageRecord> META =
            new RecordMeta<PersistentAlertStorageRecord>(PersistentAlertStorageRecord.class, "AlertLog"); //$NON-NLS-1$

    /**
     * The key is generated, so rows are made with createWithGeneratedKey rather than given an id.
     */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * System, path and state name are indexed because clearing and acknowledging look rows up by
     * equality on all three together.
     */
    public static final StringField System = new StringField(META, "System", SFieldFlags.SMANDATORY).setIndexed(true); //$NON-NLS-1$
    public static final StringField Path = new StringField(META, "Path", SFieldFlags.SMANDATORY).setIndexed(true); //$NON-NLS-1$
    public static final StringField StateName = new StringField(META, "StateName", SFieldFlags.SMANDATORY).setIndexed(true); //$NON-NLS-1$
    /**
     * Holds the AlertSeverity ordinal written by the internal profile; getStateSeverity turns it
     * back into a severity through AlertSeverity.getAlertSeverity.
     */
    public static final IntField StateSeverity = new IntField(META, "StateSeverity", SFieldFlags.SMANDATORY); //$NON-NLS-1$

    public static final DoubleField ActiveValue = new DoubleField(META, "ActiveValue"); //$NON-NLS-1$
    /**
     * Indexed for the range filters, the sort and the retention delete. The cleared and
     * acknowledged timestamps below stay null until those events arrive, and that null is how open
     * rows are found.
     */
    public static final DateField ActiveTimestamp = new DateField(META, "ActiveTimestamp").setIndexed(true); //$NON-NLS-1$
    public static final DoubleField ClearedValue = new DoubleField(META, "ClearedValue"); //$NON-NLS-1$
    public static final DateField ClearedTimestamp = new DateField(META, "ClearedTimestamp").setIndexed(true); //$NON-NLS-1$
    public static final StringField User = new StringField(META, "User"); //$NON-NLS-1$
    public static final DateField AcknowledgedTimestamp = new DateField(META, "AcknowledgedTimestamp").setIndexed(true); //$NON-NLS-1$
    public static final StringField DisplayPath = new StringField(META, "DisplayPath"); //$NON-NLS-1$
    public static final StringField Notes = new StringField(META, "Notes"); //$NON-NLS-1$

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    @Override
    public String getPath() {
        return getString(Path);
    }

    public String getDisplayPath() {
        return getString(DisplayPath);
    }

    public String getNotes() {
        return getString(Notes);
    }

    public String getStateName() {
        return getString(StateName);
    }

    @Override
    public AlertSeverity getStateSeverity() {
        return AlertSeverity.getAlertSeverity(getIntObj(StateSeverity));
    }

    @Override
    public String getSystem() {
        return getString(System);
    }

    @Override
    public Date getAcknowledgedTimestamp() {
        return getTimestamp(AcknowledgedTimestamp);
    }

    @Override
    public Date getActiveTimestamp() {
        return getTimestamp(ActiveTimestamp);
    }

    public Double getActiveValue() {
        return getDoubleObj(ActiveValue);
    }

    @Override
    public Date getClearedTimestamp() {
        return getTimestamp(ClearedTimestamp);
    }

    public Double getClearedValue() {
        return getDoubleObj(ClearedValue);
    }

    @Override
    public String getUser() {
        return getString(User);
    }

    /**
     * The internal profile always passes a severity here, substituting Low's ordinal when the
     * alert has none.
     */
    public void setEventInfo(String system, String path, String stateName, Integer stateSeverity) {
        setString(System, system);
        setString(Path, path);
        setString(StateName, stateName);
        setInt(StateSeverity, stateSeverity);
    }

    public void setActive(Double value, Date timestamp) {
        setDouble(ActiveValue, value);
        setDate(ActiveTimestamp, timestamp);
    }

    public void setCleared(Double value, Date timestamp) {
        setDouble(ClearedValue, value);
        setDate(ClearedTimestamp, timestamp);
    }

    public void setAcknowledged(String user, Date timestamp) {
        setString(User, user);
        setDate(AcknowledgedTimestamp, timestamp);
    }

    /**
     * True when the row was never active or has been acknowledged; a row that is active and
     * unacknowledged gives false.
     */
    public boolean isAcked() {
        return getActiveTimestamp() == null || getAcknowledgedTimestamp() != null;
    }

    /**
     * A row that was active and then cleared gives false here and true from isClear.
     */
    public boolean isActive() {
        return getActiveTimestamp() != null && getClearedTimestamp() == null;
    }

    /**
     * Looks only at the cleared timestamp, so a row can be clear while still unacknowledged.
     */
    public boolean isClear() {
        return getClearedTimestamp() != null;
    }

}
