package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Meta with resource bundle support.
 * Resource bundle support needs keys for the noun for the records typed by this meta.
 */
public class RecordMeta<T extends PersistentRecord> extends SRecordMeta<T> {
    public static final String RECORD_NOUN_KEY = "RECORD_NOUN_KEY";
    public static final String RECORD_NOUN_PLURAL_KEY = "RECORD_NOUN_PLURAL_KEY";


    /**
     * ctor
     *
     * @param recordClass record class implementing this meta
     * @param tableName table to be used in back-end query
     *
     */
    public RecordMeta(Class<T> recordClass, String tableName) {
        super(recordClass, tableName);
        // Bundle keys default to the simple class name, e.g. UserRecord gives "UserRecord.Noun"
        // and "UserRecord.NounPlural".
        putUserProperty(RECORD_NOUN_KEY, recordClass.getSimpleName() + ".Noun");
        putUserProperty(RECORD_NOUN_PLURAL_KEY, recordClass.getSimpleName() + ".NounPlural");
    }


    public static SFieldMeta getNameField(SRecordMeta<?> meta) {
        // A field named exactly "Name" wins over any other candidate.
        SFieldMeta name = meta.getField("Name");
        if (name != null)
            return name;
        // look for the first non-primary scalar field
        SFieldScalar[] desc = meta.getDescriptiveScalarFields();
        if (desc != null) {
            int i;
            // Stops at the first non-primary descriptive field; if every one is primary, i ends
            // equal to length and null is returned.
            for (i = 0; i < desc.length; i++)
                if (!desc[i].isPrimary())
                    break;
            if (i < desc.length)
                return desc[i];
        }
        // could not determine name.
        return null;
    }


    public static String getRecordName(SRecordInstance ri) {
        // A null record gives an empty string here, whereas getRecordNameIfExists gives null.
        if (ri == null)
            return "";
        SFieldMeta nameField = getNameField(ri.getMeta());
        //For simplicity, we are going to ignore the possibility that more than one non primary scalar exists in the
        //record
        if (nameField != null)
            return ri.getString(nameField);
        else
            return ri.toString();
    }

       public static String getRecordNameIfExists(SRecordInstance ri) {
        if (ri == null)
            return null;
        SFieldMeta nameField = getNameField(ri.getMeta());
        //For simplicity, we are going to ignore the possibility that more than one non primary scalar exists in the
        //record
        if (nameField != null)
            return ri.getString(nameField);
        else
            return null;
    }

    /**
     * Utility method that unwraps a RecordInstanceForeignKey and attempts to get a descriptive name for the record
     * that object references. As with
     * {@link com.garvozo.ignition.gateway.localdb.persistence.RecordMeta#getRecordName(SRecordInstance)}
     * we assume that there is only one field in the record whose value can be used as a name. If there is not or if
     * the RecordInstanceForeignKey's record field is null then the foreign key's column name is returned, if any.
     *
     * @param rfk a RecordInstanceForeignKey.
     * @return A string, or null.
     */


    public static String getRecordNameIfExists(RecordInstanceForeignKey rfk) {
        SRecordInstance ri = rfk.getRecord();
        String result = getRecordNameIfExists(ri);
        // When the record has no name, the foreign key's column name is used if a foreign key
        // exists.
        if (result == null && rfk.getForeignKey() != null)
            result = rfk.getForeignKey().getColumnName();
        return result;
    }

    public static String getRecordDescription(SRecordInstance ri) {
        if (ri == null)
            return "";
        // "Description" is tried before "Desc"; if neither exists, toString is used.
        SFieldMeta descField = ri.getMeta().getField("Description");
        if (descField == null)
            descField = ri.getMeta().getField("Desc");
        if (descField != null)
            return ri.getString(descField);
        else
            return ri.toString();
    }

    // Record listener support

    private static final String LISTENER_KEY = "RECORD_LISTENERS";

    /**
     * All listener methods synchronize on this meta, so the lazily created set is not created
     * twice.
     */
    public synchronized void addRecordListener(IRecordListener<T> listener) {
        //noinspection unchecked
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null) {
            set = new HashSet<IRecordListener<T>>();
            putUserProperty(LISTENER_KEY, set);
        }
        // A HashSet ignores duplicate listeners, and the order of notification is not defined.
        set.add(listener);
    }


    public synchronized void removeRecordListener(IRecordListener<T> listener) {
        //noinspection unchecked
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set != null)
            set.remove(listener);
    }

    public synchronized IRecordListener<T>[] getRecordListeners() {
        //noinspection unchecked
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null)
            //noinspection unchecked
            return (IRecordListener<T>[]) emptyListenerArray;
        else
            //noinspection unchecked
            return set.toArray(new IRecordListener[set.size()]);
    }

    public synchronized int getRecordListenerCount() {
        //noinspection unchecked
        Set<IRecordListener<T>> set = (Set<IRecordListener<T>>) getUserProperty(LISTENER_KEY);
        if (set == null)
            return 0;
        else
            return set.size();
    }


    @SuppressWarnings({"RawUseOfParameterizedType"})
    private static final IRecordListener<?>[] emptyListenerArray = new IRecordListener[0];

    // bundle key support
    public RecordMeta<T> setNounKey(String key) {
        putUserProperty(RECORD_NOUN_KEY, key);
        return this;
    }

    public RecordMeta<T> setNounPluralKey(String key) {
        putUserProperty(RECORD_NOUN_PLURAL_KEY, key);
        return this;
    }

    public String getRecordTypeName(Locale locale) {
        String nounKey = (String) getUserProperty(RECORD_NOUN_KEY);
        // Falls back to the table name when the noun key was cleared or the bundle has no entry
        // for it.
        if (nounKey == null)
            return getTableName();
        String value = BundleUtil.get().getString(locale, nounKey);
        // fall back to the table name when the key is not found
        if (value == null) {
            return getTableName();
        }
        return value;
    }

}
