package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.List;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * The root for all persistent records in the Gateway.
 * 
 */
abstract public class PersistentRecord extends SRecordInstance {

    /** Setting this user property on an SFieldScalar indicates the default value of a field. */
    public static final Object DEFAULT_VALUE = new String("DEFAULT_VALUE");

    /** Setting this user property on an SFieldScalar indicates whether a SFieldScalar should be indexed in the database */
    public static final Object INDEXED = new String("INDEXED");

    /** Setting this user property on an SFieldScalar indicates whether a SFieldString contains a unique value */
    public static final Object UNIQUE = new String("UNIQUE");

    /** This user property key stores the individual field metadata for displaying the
     * field in a StandardPage for browsing, editing and creating new records. Essentiall
     * this just tells what sort of editor to use. */
    public static final Object FORM_META_KEY = new String("FORM_META");


    /**
     * There is no usable constructor for this class; only subclasses may construct it.
     */
    protected PersistentRecord() {

    }
    
    /**
     * Install default values that are specified by the field meta.
     */
    public void installDefaultValues() {
    	// Only fields that carry the DEFAULT_VALUE key are touched; a key holding null still
    	// counts.
    	List<SFieldMeta> fields = getMeta().getFieldMetas();
    	for (SFieldMeta field : fields) {
    		if (field.getUserProperties().containsKey(DEFAULT_VALUE)) {
        		Object defaultValue = field.getUserProperty(DEFAULT_VALUE);
        		// A non-null default, or null on an optional field, goes through the normal
        		// setter. Only a mandatory field with a null default takes the explicit-null path.
        		if (defaultValue != null || !field.isMandatory()) {
            		setObject(field, defaultValue);
        		}
        		else {
        			// set an explicit null value
        			setObject(field, null, false);
        		}
        		// Runs for every defaulted field, after its value has been set.
        		defineInitialValue(field);
    		}
    	}
    }

    /**
     * Returns the RecordMeta object for this record type. This is a template for the record and
     * stores all of the metadata for this type.
     * 
     * @return the associated RecordMeta
     */
    abstract public RecordMeta<?> getMeta();

    // UTILITY

    /**
     * Returns the string value of the field, or null if null.
     * 
     * @param field
     *            a String-type field
     * @return the value of the field or null if null
     */
    public String getString(SFieldMeta field) {
        // Uses toString, so non-String fields also yield text.
        Object obj = getObject(field);
        return obj == null ? null : obj.toString();
    }

    /**
     * Returns the int value of the field, or null if null.
     * 
     * @param field
     *            an int-type field
     * @return the value of the field or null if null
     */
    public Integer getIntObj(SFieldMeta field) {
    	// The null check comes first so a null column gives null instead of the primitive getter's
    	// result. The same holds for the long and double variants.
    	return isNull(field) ? null : getInt(field);
    }

    /**
     * Returns the long value of the field, or null if null.
     * 
     * @param field
     *            a long-type field
     * @return the value of the field or null if null
     */
    public Long getLongObj(SFieldMeta field) {
    	return isNull(field) ? null : getLong(field);
    }

    /**
     * Returns the double value of the field, or null if null.
     * 
     * @param field
     *            a double-type field
     * @return the value of the field or null if null
     */
    public Double getDoubleObj(SFieldMeta field) {
    	return isNull(field) ? null : getDouble(field);
    }
    
    /**
     * Returns the boolean value of the field, as converted by TypeUtilities.toBool.
     * 
     * @param field
     *            a Boolean-type field
     * @return the boolean value of the field
     */
    public boolean getBoolean(SFieldMeta field) {
        // Never null; how a null value converts is left to TypeUtilities.toBool.
        Object v = getObject(field);
        return TypeUtilities.toBool(v);
    }

}
