/*
 * Persists a tag provider's scan class settings in the "SQLTScanclass" table and converts between
 * a row and a ScanClass. getScanClass copies each settings column into a new ScanClassDefinition,
 * and fromScanClass copies a ScanClass's settings back. Neither conversion touches Id or
 * ProviderId.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent record holding a scan class definition of a tag provider.
 */
public class ScanClassRecord extends PersistentRecord {
	public static final RecordMeta<ScanClassRecord> META = new RecordMeta(ScanClassRecord.class, "SQLTScanclass");
    
	public static final IdentityField Id	 	   	    = new IdentityField(META);
    public static final LongField ProviderId			= new LongField(META, "ProviderId");
	public static final StringField Name		  		= new StringField(META, "Name");
	public static final IntField LoRate 		        = new IntField(META, "LoRate");
	public static final IntField HiRate	 	            = new IntField(META, "HiRate");
	public static final StringField DrivingTagPath      = new StringField(META, "DrivingTagPath");
	public static final EnumField<ScanClassComparison> Comparison = new EnumField(META, "Comparison", ScanClassComparison.class);
	public static final DoubleField CompareValue 		= new DoubleField(META, "CompareValue");
	public static final EnumField<ScanClassMode> Mode	= new EnumField(META, "Mode", ScanClassMode.class);	
	public static final IntField StaleTimeout			= new IntField(META, "StaleTimeout");
	/**
	 * Execution flags are held as a raw int: getScanClass wraps it in Flags, and fromScanClass
	 * stores its raw value.
	 */
	public static final IntField ExecFlags 				= new IntField(META, "ExecFlags");
    public static final IntField WriteTimeout           = new IntField(META, "WriteTimeout");
	
	@Override
	public RecordMeta<?> getMeta()
	{
		return META;
	}
	
	/**
	 * Returns the identity column, not ProviderId.
	 */
	public Long getId() {
		return getLong(Id);
	}
	
	/**
	 * Builds a scan class definition from the values of this record.
	 */
	public ScanClass getScanClass() {
		// Only the name is passed at construction; every other setting is applied through setters.
		// The enum columns are cast back to ScanClassComparison and ScanClassMode.
		ScanClassDefinition ret = new ScanClassDefinition(getString(Name));
		
		ret.setLoRate(getInt(LoRate));
		ret.setHiRate(getInt(HiRate));							
		ret.setDrivingTagPath(getString(DrivingTagPath));
		ret.setCompareMode((ScanClassComparison)getEnum(Comparison));		
		ret.setCompareValue(getDouble(CompareValue));
		ret.setMode((ScanClassMode)getEnum(Mode));		
		ret.setStaleTimeout(getInt(StaleTimeout));
		// A new Flags object is built from the stored bits on each call.
		ret.setExecutionFlags(new Flags(getInt(ExecFlags)));
        ret.setWriteTimeout(getInt(WriteTimeout));
		
		return ret;
	}
	
	/**
	 * Copies the settings of the given scan class into this record.
	 */
	public void fromScanClass(ScanClass value) { 
		// Overwrites every settings column. The write order does not matter, because each setter
		// targets its own column.
		setString(Name, value.getName());
		setEnum(Mode, value.getMode());
		setInt(LoRate, value.getLoRate());
		setInt(HiRate, value.getHiRate());
		setString(DrivingTagPath, value.getDrivingTagPath());
		setEnum(Comparison, value.getCompareMode());
		setDouble(CompareValue, value.getCompareValue());
		setInt(StaleTimeout, value.getStaleTimeout());
		// A ScanClass without execution flags is stored as 0, so reading it back gives a Flags
		// built from 0 rather than null.
		setInt(ExecFlags, value.getExecutionFlags() == null ? 0 : value.getExecutionFlags().rawValue());
        setInt(WriteTimeout, value.getWriteTimeout());
	}
}
