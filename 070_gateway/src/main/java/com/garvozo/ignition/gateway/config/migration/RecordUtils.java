/*
 * Static helpers that find well-known columns in a record meta by type and case-insensitive name.
 * Each returns the first match in getFieldMetas order, or an empty Optional. The strategies call
 * them in their constructors to find the id, name, description and enabled fields.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.Optional;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class RecordUtils {

    /**
     * Not instantiable.
     */
    private RecordUtils() {}

    public static Optional<SFieldLong> findIdField(RecordMeta<? extends PersistentRecord> meta) {
        // Only a primary SFieldLong named id or <table>_id matches; for table "roles", both "ID"
        // and "ROLES_ID" qualify.
        return meta.getFieldMetas().stream()
            .filter(SFieldLong.class::isInstance).map(SFieldLong.class::cast)
            .filter(SFieldLong::isPrimary)
            .filter(field -> field.getFieldName().equalsIgnoreCase("id") ||
                field.getFieldName().equalsIgnoreCase(meta.getTableName() + "_id"))
            .findFirst();
    }

    public static Optional<SFieldString> findNameField(SRecordMeta<? extends SRecordInstance> meta) {
        return meta.getFieldMetas().stream()
            .filter(SFieldString.class::isInstance).map(SFieldString.class::cast)
            .filter(field -> Boolean.TRUE.equals(field.getUserProperty(PersistentRecord.UNIQUE)))
            .filter(field -> field.getFieldName().equalsIgnoreCase("name"))
            .findFirst();
    }

    public static Optional<SFieldString> findDescriptionField(SRecordMeta<? extends SRecordInstance> meta) {
        return meta.getFieldMetas().stream()
            .filter(SFieldString.class::isInstance).map(SFieldString.class::cast)
            .filter(field -> field.getFieldName().equalsIgnoreCase("description"))
            .findFirst();
    }

    public static Optional<SFieldBoolean> findEnabledField(SRecordMeta<? extends SRecordInstance> meta) {
        return meta.getFieldMetas().stream()
            .filter(SFieldBoolean.class::isInstance).map(SFieldBoolean.class::cast)
            .filter(field -> field.getFieldName().equalsIgnoreCase("enabled"))
            .findFirst();
    }

}
