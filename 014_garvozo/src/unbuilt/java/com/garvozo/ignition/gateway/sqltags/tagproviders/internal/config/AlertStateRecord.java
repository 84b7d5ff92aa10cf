/*
 * Persists one alarm state of a tag as a row of the "AlertState" table and converts between that
 * row and an AlarmState. getAlertState reads each stored column into a new AlarmState.
 * fromAlertState writes an AlarmState's fields back, together with the owning tag id and an
 * override path.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class AlertStateRecord extends PersistentRecord {
	public static final RecordMeta<AlertStateRecord> META = new RecordMeta<AlertStateRecord>(AlertStateRecord.class, "AlertState");
	
	public static final IdentityField Id = new IdentityField(META);
	
	/**
	 * Id of the tag this state belongs to; fromAlertState writes it and getTagID reads it back.
	 */
	public static final LongField TagId = new LongField(META, "TagId");
	
	/**
	 * A mandatory column; a new record starts with the name "New State".
	 */
	public static final StringField StateName = new StringField(META, "StateName", SFieldFlags.SMANDATORY).setDefault("New State");
	
	public static final EnumField<AlertSeverity> Severity = new EnumField(META, "Severity", AlertSeverity.class).setDefault(AlertSeverity.Low);
	
	/**
	 * The deadband magnitude; its unit comes from TimeDeadbandUnits, which defaults to seconds.
	 */
	public static final DoubleField TimeDeadband = new DoubleField(META, "TimeDeadband").setDefault(0.0);
	
	public static final EnumField<TimeUnits> TimeDeadbandUnits = new EnumField(META, "TimeDeadbandUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
	
	public static final DoubleField LowSetpoint = new DoubleField(META, "LowSetpoint").setDefault(0.0);
	
	public static final DoubleField HighSetpoint = new DoubleField(META, "HighSetpoint").setDefault(0.0);
	
	/**
	 * Flag bits stored as one int and copied to and from AlarmState unchanged.
	 */
	public static final IntField Flags = new IntField(META, "Flags");
	    
	public static final StringField LowPath = new StringField(META, "LowPath");
	
	public static final StringField HighPath = new StringField(META, "HighPath");
	
	/**
	 * Flagged as the primary key and defaulting to the empty string. fromAlertState also stores ""
	 * when no override path is given, so that method never writes null here.
	 */
	public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY).setDefault("");
	
	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}
	
	public Long getTagID() {
		return getLong(TagId);
	}

    public String getOverrideUid() {
        return getString(Path);
    }
	
	/**
	 * Builds a fresh AlarmState on each call. The enum casts rely on the columns holding
	 * AlertSeverity and TimeUnits values, as declared.
	 */
	public AlarmState getAlertState() {
		AlarmState retValue = new AlarmState(getString(StateName));
		retValue.setSeverity((AlertSeverity)getEnum(Severity));
		retValue.setTimeDeadband(getDouble(TimeDeadband));
		retValue.setTimeDeadbandUnits((TimeUnits)getEnum(TimeDeadbandUnits));
		retValue.setLoLimit(getDouble(LowSetpoint));
		retValue.setHiLimit(getDouble(HighSetpoint));
		retValue.setLoTagPath(getString(LowPath));
		retValue.setHiTagPath(getString(HighPath));
        retValue.setFlags(getInt(Flags));
		
		return retValue;
	}
	
	/**
	 * Overwrites every mapped column except Id, so one call fully replaces the stored state.
	 */
	public void fromAlertState(Long tagId, AlarmState state, String overridePath) {		
        setLong(TagId, tagId);
        setString(StateName, state.getName());
		setEnum(Severity, state.getSeverity());
		setDouble(TimeDeadband, state.getTimeDeadband());
		setEnum(TimeDeadbandUnits, state.getTimeDeadbandUnits());
		setDouble(LowSetpoint, state.getLoLimit());
		setDouble(HighSetpoint, state.getHiLimit());
        setInt(Flags, state.getFlags());
		setString(LowPath, state.getLoTagPath());
		setString(HighPath, state.getHiTagPath());
        setString(Path, overridePath == null ? "" : overridePath);
	}
}
