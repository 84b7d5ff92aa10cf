/*
 * Persistent record in the tagstorageprops table that holds a version token split into a string id
 * column and a numeric revision column; getVersion and setVersion convert between the token and
 * those two fields.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class InternalJsonStorageInfoRecord extends PersistentRecord {
    public static final RecordMeta<InternalJsonStorageInfoRecord> META =
        new RecordMeta<>(InternalJsonStorageInfoRecord.class, "tagstorageprops");

    public static final LongField Id = new LongField(META, "id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField VersionId = new StringField(META, "versionid");
    public static final LongField VersionRevision = new LongField(META, "versionrevision").setDefault(0L);

    public RecordMeta<?> getMeta() {
        return META;
    }

    public VersionToken getVersion() {
        String v = getString(VersionId);
        // A null or blank id means no version is stored, so null is returned and the revision
        // column is ignored.
        return StringUtils.isBlank(v) ? null : new VersionToken(v, getLong(VersionRevision));
    }

    public void setVersion(VersionToken version) {
        if (version == null) {
            // Clearing also resets the revision to its default of 0, so no stale revision is left
            // in the row.
            setNull(VersionId);
            setLong(VersionRevision, 0L);
        } else {
            setString(VersionId, version.getStateId());
            setLong(VersionRevision, version.getRevision());
        }
    }
}
