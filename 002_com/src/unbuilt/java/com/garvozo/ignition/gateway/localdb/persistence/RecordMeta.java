package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.BundleUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Extend <code>SRecordMeta</code> to hold record listeners and noun keys.
 */
public class RecordMeta<T extends PersistentRecord> extends SRecordMeta<T> {

    /**
     * This user property key stores a string key for the Noun of this 
     * persistent record.
     */
    public static final String RECORD_NOUN_KEY = "RECORD_NOUN_KEY";

    /**
     * This user property key stores a string key for the plural Noun of this
     * persistent record.
     */
    public static final String RECORD_NOUN_PLURAL_KEY = "RECORD_NOUN_PLURAL_KEY";

    /**
     * The property key for the listeners registered to listen 
     * to the persistent records of this type.
     */
    private static final String LISTENER_KEY = "RECORD_LISTENERS";

    /**
     * Create a persistence Record descriptor
     * 
     * @param userClass the class or interface which contains or extends the <code>SRecordInstance</code> class
     * @param tableName the table name to associate with the metadata
     */
    public RecordMeta(Class<T> userClass, String tableName) {
        // Default noun keys come from the simple class name, e.g. class "AlarmRecord" gives
        // "AlarmRecord.Noun" and "AlarmRecord.NounPlural". setNounKey and setNounPluralKey replace
        // them.
        super(userClass, tableName);
        putUserProperty(RECORD_NOUN_KEY, userClass.getSimpleName() + ".Noun");
        putUserProperty(RECORD_NOUN_PLURAL_KEY, userClass.getSimpleName() + ".NounPlural");
    }

    /**
     * Register a listener to listen to all records that will be added, updated, or deleted in the persistence layer.
     * 
     * @param listener the <code>IRecordListener</code> interested in record changes.
     */
    public synchronized void addRecordListener(IRecordListener<T> listener) {
        // The set is created on the first add. All access to it synchronizes on this meta.
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null) {
            set = new HashSet<IRecordListener<T>>();
            putUserProperty(LISTENER_KEY, set);
        }
        // A HashSet keeps one entry per equal listener, and its order is undefined.
        set.add(listener);
    }

    /**
     * Unregister a registered listener.
     * 
     * @param listener the registered <code>IRecordListener</code>
     */
    public synchronized void removeRecordListener(IRecordListener<T> listener) {
        // Removing before any listener was added is a no-op.
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set != null) {
            set.remove(listener);
        }
    }
    
    /**
     * A zero-length array holds no elements, so one instance is shared instead of being allocated
     * per call.
     */
    private static final IRecordListener<?>[] emptyListenerArray = new IRecordListener[0];

    /**
     * Gets the array of record listeners. Always not-null.
     */
    public synchronized IRecordListener<T>[] getRecordListeners() {
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null) {
            // Unchecked cast; the runtime component type is IRecordListener.
            return (IRecordListener<T>[]) emptyListenerArray;
        }
        else {
            // Returns a fresh array, so callers may iterate while listeners are added or removed.
            return set.toArray(new IRecordListener[set.size()]);
        }
    }

    /**
     * Returns 0 when no listener was ever added.
     */
    @SuppressWarnings("unchecked")
    public synchronized int getRecordListenerCount() {
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null) {
            return 0;
        }
        else {
            return set.size();
        }
    }

    /**
     * A convenience method for setting the record noun key. The noun key is a message bundle key string
     * that is used to get translated noun for the record type (i.e. "Alarm Pipeline").
     */
    public RecordMeta<T> setNounKey(String key) {
        putUserProperty(RECORD_NOUN_KEY, key);
        return this;
    }
    
    /**
     * A convenience method for setting the record noun key. The noun key is a message bundle key string
     * that is used to get translated noun for the plural record type (i.e. "Alarm Pipelines").
     */
    public RecordMeta<T> setNounPluralKey(String key) {
        putUserProperty(RECORD_NOUN_PLURAL_KEY, key);
        return this;
    }
    
    /**
     * Get the basic field that is associated with the "name" of this type of record. If there is not "Name" field then a
     * "descriptive" field is used. If there is more than one descriptive field, then the first non-primary one is used.
     * 
     * @param meta holds the fields to check
     */
    public static SFieldMeta getNameField(SRecordMeta<?> meta) {

        // look for a field called Name
        SFieldMeta name = meta.getField("Name");
        // A field named exactly "Name" wins, even if it is a primary key.
        if (name != null) {
            return name;
        }

        // Use the first non-primary descriptive field
        SFieldScalar[] desc = meta.getDescriptiveScalarFields();
        if (desc != null) {
            int i;
            // Stops at the first non-primary field. If all are primary, i ends equal to
            // desc.length.
            for (i = 0; i < desc.length; i++) {
                if (!desc[i].isPrimary()) {
                    break;
                }
            }
            // E.g. [ID (primary), Title] returns Title; [ID (primary)] falls through to null.
            if (i < desc.length) {
                return desc[i];
            }
        }

        // Null when there is no "Name" field and no non-primary descriptive field.
        return null;
    }

    /**
     * Get the name of the passed record. This is a string that is associated with the "name" of this type of record.
     * 
     * @param record
     *            the record to get the name of
     */
    public static String getRecordName(SRecordInstance record) {
        // A null record gives "", unlike getRecordNameIfExists, which gives null.
        if (record == null) {
            return "";
        }
        SFieldMeta nameField = getNameField(record.getMeta());
        if (nameField != null) {
            // May be null if the name field holds null.
            return record.getString(nameField);
        }
        // Without a name field, the record's toString is used.
        return record.toString();
    }

    /**
     * Get the name of the passed record, if a name field exists. This is a string that is associated with the "name"
     * of this type of record. If no name field exists, this method returns null.
     * 
     * @param record the record to get the name of
     * @return the name of the record, if found. Will return null if no name field was found, or if the name field is
     *     null. Returns null if the record passed in is null.
     */
    public static String getRecordNameIfExists(SRecordInstance record)
    {
        if (record == null) {
            return null;
        }
        SFieldMeta nameField = getNameField(record.getMeta());
        if (nameField != null) {
            return record.getString(nameField);
        }
        return null;
    }
    
    /**
     * Get the description of the passed record. This is a string that is associated with the "description" of this type of record.
     * 
     * @param record the record to get the name of
     */
    public static String getRecordDescription(SRecordInstance record) {
        if (record == null) {
            return "";
        }
        // "Description" is preferred; "Desc" is tried only when it is absent.
        SFieldMeta descField = record.getMeta().getField("Description");
        if (descField == null) {
            descField = record.getMeta().getField("Desc");
        }
        if (descField != null) {
            return record.getString(descField);
        }
        return record.toString();
    }
    
    /**
     * A convenience method for getting the record class type string for the record class type 
     * or the table name if no translation exists.
     * 
     * @param locale the locale to look up the name by
     * @return the localized record name for this record meta
     */
    public String getRecordTypeName(Locale locale) {
        
        // Falls back to the table name when there is no noun key or the bundle has no translation.
        String nounKey = (String) getUserProperty(RECORD_NOUN_KEY);
        if (nounKey == null) {
            return getTableName();
        }
        else {
        	String value = BundleUtil.get().getString(locale, nounKey);
        	if (value == null) {
        		return getTableName();
        	}
        	else {
        		return value;
        	}
        }
    }

}
