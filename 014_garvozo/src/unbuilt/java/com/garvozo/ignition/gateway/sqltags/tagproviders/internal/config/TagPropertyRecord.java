/*
 * Persists one property value of a tag, keyed by tag id, property name and path, with the value
 * spread over integer, double and string columns beside a DataType and an IsCustom flag. setValue
 * picks one column from the DataTypeClass it is given and nulls the other two, and getValue reads
 * the column matching the class it is given, so the class passed on read has to match the one used
 * on write. getLikelyValue serves when the class is unknown and infers it from which column is
 * non-null. A reference string, as judged by PropertyUtils.isReference, is always written to and
 * read back from StrVal whatever class is passed.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.utils.StringUtils;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.json.JSONObject2;

import fenmevik.dataset.SFieldFlags;

public class TagPropertyRecord extends PersistentRecord {

	public static final RecordMeta<TagPropertyRecord> META = new RecordMeta<TagPropertyRecord>(
	  TagPropertyRecord.class, "SQLTagProp");

	public static final LongField TagId = new LongField(META, "TagId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<TagRecord> Tag = new ReferenceField<TagRecord>(META, TagRecord.META,
	                                                                                  "Tag", TagId);

	public static final StringField Name = new StringField(META, "Name", SFieldFlags.SPRIMARY_KEY);
	public static final LongField IntVal = new LongField(META, "IntVal");
	public static final StringField StrVal = new StringField(META, "StrVal", 0x0FFFFFFF);
	public static final DoubleField DoubleVal = new DoubleField(META, "DoubleVal");
	public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY).setDefault("");
	public static final EnumField<DataType> DataType = new EnumField<DataType>(META, "DataType", DataType.class);
	/**
	 * IsCustom is stored inverted from isCoreProperty, so the default of false makes a new record
	 * count as a core property.
	 */
	public static final BooleanField IsCustom = new BooleanField(META, "IsCustom").setDefault(false);


	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getTagID() {
		return getLong(TagId);
	}

	/**
	 * Filled from Name on the first getTagProp call and not cleared by setPropertyName, so it
	 * keeps the name that was stored at that first call.
	 */
	private TagProp cachedProp = null;

	public TagProp getTagProp() {
		if (cachedProp == null) {
			String name = getString(Name);
			cachedProp = TagProp.getProp(name);
		}
		return cachedProp;
	}

	public DataType getDataType() {
		return getEnum(DataType);
	}

	public String getOverrideUID() {
		return getString(Path);
	}

	/**
	 * Stores the value into Path and turns null into "", so this key column is never written as
	 * null.
	 */
	public void getOverrideUID(String value) {
		setString(Path, value == null ? "" : value);
	}

	public boolean isCoreProperty() {
		return !getBoolean(IsCustom);
	}

	public void setIsCoreProperty(boolean value) {
		setBoolean(IsCustom, !value);
	}

	/**
	 * This property may not possess the correct data type for this property, so caution should be taken
	 * when using it.
	 */
	public Property getProperty() {
		return new BasicProperty(getString(Name), getDataType().getJavaType());
	}

	/**
	 * The checks run IntVal, then DoubleVal, then StrVal, unlike TagAlarmPropertyRecord, which
	 * checks the string before the double. The string is interned only for core properties whose
	 * TagProp asks for it, so equal values can share one instance.
	 */
	public Object getLikelyValue() {
		if (!isNull(IntVal)) {
			return getLongObj(IntVal);
		} else if (!isNull(DoubleVal)) {
			return getDoubleObj(DoubleVal);
		} else {
			String v =  getString(StrVal);
			if (v != null && isCoreProperty() && getTagProp().shouldIntern())
				v = v.intern();
			return v;
		}
	}

	public Object getValue(DataTypeClass dataClass) {
		// The reference check comes first, so a reference string comes back as text even when
		// dataClass is Integer or Float.
		if (!isNull(StrVal) && PropertyUtils.isReference(getString(StrVal)))
			return getString(StrVal);

		switch (dataClass) {
			case Integer:
				return getLongObj(IntVal);
			case Float:
				return getDoubleObj(DoubleVal);
			case DateTime:
				// DateTime is kept as epoch milliseconds in IntVal; for example, a stored 0
				// returns the Date for 1970-01-01T00:00:00Z.
				Long millis = getLongObj(IntVal);
				if (millis != null)
					return new Date(millis);
				else
					return null;
			case DataSet:
				try {
					String v = getString(StrVal);
					// Blank text returns null, and a JSON parse or dataset conversion failure is
					// logged and also returns null instead of throwing.
					return StringUtils.isBlank(v) ? null : TypeUtilities.datasetFromJSON(new JSONObject2(v));
				} catch (Exception e) {
					LogManager.getLogger(getClass()).error("Error deserializing value.", e);
					return null;
				}
			// String and every other class not listed above read the text column, with the same
			// interning rule as getLikelyValue.
			default:
				String v = getString(StrVal);
				if (v != null && isCoreProperty() && getTagProp().shouldIntern())
					v = v.intern();

				return v;
		}
	}

	public void setTag(TagRecord tag) {
		setReference(Tag, tag);
	}

	public void setPropertyName(String name) {
		setString(Name, name);
	}

	public void setValue(DataTypeClass dataClass, Object value) {
		// For example, setValue(Integer, reference) switches to the String branch, so the text
		// lands in StrVal and IntVal and DoubleVal are cleared.
		if (dataClass != DataTypeClass.String && PropertyUtils.isReference(value))
			dataClass = DataTypeClass.String;

		switch (dataClass) {
			case Integer:
				// Every branch nulls the columns it does not write, so at most one value column is
				// set and getLikelyValue can tell the class from whichever one is non-null.
				setLong(IntVal, TypeUtilities.toLong(value));
				setNull(DoubleVal);
				setNull(StrVal);
				break;
			case Float:
				setDouble(DoubleVal, TypeUtilities.toDouble(value));
				setNull(IntVal);
				setNull(StrVal);
				break;
			case DateTime:
				// A non-null value must be a Date, and its getTime milliseconds go into IntVal; a
				// null value clears IntVal.
				if (value != null) {
					setLong(IntVal, ((Date) value).getTime());
				} else {
					setNull(IntVal);
				}
				setNull(DoubleVal);
				setNull(StrVal);
				break;
			case DataSet:
				try {
					Dataset ds;
					// Values that are not already a Dataset go through coerceGeneric first, and
					// any failure is logged and leaves StrVal null while the numeric columns are
					// still cleared.
					if (value instanceof Dataset) {
						ds = (Dataset) value;
						setString(StrVal, TypeUtilities.datasetToJSON(ds).toString());
					} else {
						ds = (Dataset) TypeUtilities.coerceGeneric(value, Dataset.class);
						setString(StrVal, TypeUtilities.datasetToJSON(ds).toString());
					}
				} catch (Exception e) {
					LogManager.getLogger(getClass()).error("Error serializing value.", e);
					setNull(StrVal);
				}
				setNull(IntVal);
				setNull(DoubleVal);
				break;
			default:
				// Any other class, String included, is stored through TypeUtilities.toString.
				setString(StrVal, TypeUtilities.toString(value));
				setNull(IntVal);
				setNull(DoubleVal);
				break;
		}
	}


	public void setDataType(DataType type) {
		if (type == null)
			setNull(DataType);
		else
			setEnum(DataType, type);
	}
}
