// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fenmevik.utils.SException;

/**
 * A reference to a record of another (or the same) meta. It has no column of its own: the
 * referenced record's primary key is held in the foreign key fields given to the constructor.
 */
public class SFieldReference<T extends SRecordInstance> extends SFieldMeta {
    private final SRecordMeta<T> referencedRecordMeta;
    private final List<SFieldScalar> foreignKeys;
    private final List<SFieldScalar> referencedPrimaryKeys;

    public SFieldReference(SRecordMeta<?> meta, SRecordMeta<T> referencedRecordMeta, String fieldName,
                           SFieldScalar[] foreignKeys, SFieldScalar[] referencedPrimaryKeys) {
        super(meta, fieldName);
        if (foreignKeys.length == 0 || foreignKeys.length != referencedPrimaryKeys.length) {
            throw new SException.Error(this + ": " + foreignKeys.length + " foreign keys for "
                    + referencedPrimaryKeys.length + " primary keys of " + referencedRecordMeta.getTableName());
        }
        for (int i = 0; i < foreignKeys.length; i++) {
            if (foreignKeys[i].getRecordMeta() != meta) {
                throw new SException.Error(this + ": foreign key " + foreignKeys[i] + " belongs to another meta");
            }
            if (!foreignKeys[i].isFKeyCompatible(referencedPrimaryKeys[i])) {
                throw new SException.Error(this + ": " + foreignKeys[i] + " cannot hold " + referencedPrimaryKeys[i]);
            }
        }
        this.referencedRecordMeta = referencedRecordMeta;
        this.foreignKeys = Collections.unmodifiableList(Arrays.asList(foreignKeys.clone()));
        this.referencedPrimaryKeys = Collections.unmodifiableList(Arrays.asList(referencedPrimaryKeys.clone()));
    }

    public SRecordMeta<T> getReferencedRecordMeta() {
        return referencedRecordMeta;
    }

    /** The fields of this record that hold the referenced record's key, in key order. */
    public Set<SFieldScalar> getForeignKeyMetas() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(foreignKeys));
    }

    List<SFieldScalar> foreignKeyList() {
        return foreignKeys;
    }

    /** The referenced record's key field that the given foreign key holds, or null. */
    public SFieldScalar getPrimaryKeyForForegnKey(SFieldScalar foreignKey) {
        int i = foreignKeys.indexOf(foreignKey);
        return i < 0 ? null : referencedPrimaryKeys.get(i);
    }

    List<SFieldScalar> getReferencedPrimaryKeys() {
        return referencedPrimaryKeys;
    }
}
