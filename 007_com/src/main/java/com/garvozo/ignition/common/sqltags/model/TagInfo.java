/*
 * Holds a snapshot of a tag's path, current value, type, data type, runtime quality and
 * characteristic flags. createFrom reads these from a Tag and derives up to six flags from its
 * type, alarm configuration, attributes, access rights and event scripts.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;

/**
 * This class exposes a subset of information about a tag: its path, value,
 * type, data type, runtime quality and a set of characteristic flags. It does
 * not keep a reference to the tag definition itself.
 */
@Deprecated
public class TagInfo implements Serializable {
	
	
	/**
	 * Each flag is a distinct power of two, so each has its own bit; alarmed plus historical uses
	 * bits 1 and 4.
	 */
	public static final int FLAG_ALARMED = 1;
	public static final int FLAG_BOUND = 2;
	public static final int FLAG_HISTORICAL = 4;
	public static final int FLAG_SECURE = 8;
	public static final int FLAG_SCALED = 16;
	public static final int FLAG_SCRIPTED = 32;
	
	private QualifiedPath path;
	
	private QualifiedValue currentValue;
	private ExtendedTagType tagType;
	private DataType dtype;
	private Flags characteristics;
	private RuntimeQuality runtimeQuality;
	
	/**
	 * Starts with an empty Flags, so getCharacteristics is non-null even though the other fields
	 * stay null.
	 */
	public TagInfo() {
		this.characteristics = new Flags();
	}
	
	public TagInfo(QualifiedPath path, QualifiedValue currentValue, ExtendedTagType tagType, DataType dataType,
	    Flags characteristics, RuntimeQuality rtQuality) {
		this.path = path;
		this.currentValue = currentValue;
		this.tagType = tagType;
		this.dtype = dataType;
		this.characteristics = characteristics;
		this.runtimeQuality = rtQuality;
	}

	public QualifiedPath getPath() {
		return path;
	}
	
	/**
	 * Throws NullPointerException when path is null, as it is after the no-argument constructor.
	 */
	public String getName() {
		return this.path.getLastPathComponent();
	}
	
	public ExtendedTagType getTagType() {
		return tagType;
	}
	
	public DataType getDataType() {
		return dtype;
	}
	
	public RuntimeQuality getRuntimeQuality() {
		return runtimeQuality;
	}
	
	public QualifiedValue getValue() {
		return currentValue;
	}
	
	public Flags getCharacteristics() {
		return characteristics;
	}
	
	public static TagInfo createFrom(QualifiedPath path, Tag tag) {
		// A null tag gives null rather than an empty TagInfo.
		if (tag == null) return null;
		
		TagInfo info = new TagInfo();
		info.path = path;
		info.tagType = tag.getType();
		info.dtype = tag.getDataType();
		// The RuntimeQuality attribute must be present, or this throws NullPointerException, and
		// its value must be a RuntimeQuality, or the cast throws.
		info.runtimeQuality = (RuntimeQuality) tag.getAttribute(TagProp.RuntimeQuality).getValue();
		
		
		info.currentValue = tag.getCurrentValue();
		info.characteristics = new Flags();
		
		TagType type = tag.getType();
		
		// Has alarms
		if (type.supportsAlarming() && tag.getAlarmStates() != null && 
			  tag.getAlarmStates().getDefinitions() != null && tag.getAlarmStates().getDefinitions().size() > 0) {
			// Set only when the type supports alarming and the configuration has at least one
			// definition. Each null check guards the call after it.
			info.characteristics.setFlag(FLAG_ALARMED, true);
		}
		
		// Has binding (and thus may be read-only)
		if (type == TagType.Client) {
			// Only client tags are checked. The ExpressionType value is cast to Integer, and any
			// expression type other than None marks the tag as bound.
			if (ExpressionType.getTypeForValue((Integer) tag.getAttribute(TagProp.ExpressionType).getValue()) != ExpressionType.None)
				info.characteristics.setFlag(FLAG_BOUND, true);
		}
		// Has history
		if (Boolean.TRUE.equals(tag.getAttribute(TagProp.HistoryEnabled).getValue())) {
			// Boolean.TRUE.equals treats a null history value as disabled.
			info.characteristics.setFlag(FLAG_HISTORICAL, true);
		}
		// Has secure permissions
		if ((type == TagType.Client || type == TagType.DB || type == TagType.OPC || type == TagType.Custom) && 
		    tag.getAccessRights() == AccessRightsType.Custom) {
			// Set only for client, DB, OPC and custom tags that have Custom access rights.
			info.characteristics.setFlag(FLAG_SECURE, true);
		}
		// Has scaling
		DataType dtype = tag.getDataType();
		if (dtype != null && dtype.isNumeric()) {
			Double deadband = TypeUtilities.toDouble(tag.getAttribute(TagProp.Deadband).getValue());
			
	        // Set when the scale mode is anything but Off, or when the deadband is positive and
	        // differs from TagProp.Deadband's default. With scaling Off and a deadband of 0, the
	        // flag stays clear.
	        if (TypeUtilities.coerceGeneric(tag.getAttribute(TagProp.ScaleMode).getValue(), ScaleMode.class) != ScaleMode.Off ||
	        	(deadband > 0 && !TypeUtilities.equals(TagProp.Deadband.getDefaultValue(), deadband))) {
	        	info.characteristics.setFlag(FLAG_SCALED, true);
	        }
		}
		
		// Has scripts
		TagEventScripts ts = tag.getEventScripts();
		// Set when event scripts exist and at least one event is defined.
		if (ts != null && !ts.getDefinedEvents().isEmpty()) {
			info.characteristics.setFlag(FLAG_SCRIPTED, true);
		}
		
		return info;
	}
}
