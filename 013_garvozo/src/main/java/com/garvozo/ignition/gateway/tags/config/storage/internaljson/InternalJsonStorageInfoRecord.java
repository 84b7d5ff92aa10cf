/*
 * Maps one row of the tagstorageprops table, which holds a storage version token. getVersion and
 * setVersion translate between that token and the versionid column.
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

    @Override
    public RecordMeta<?> getMeta() {

        return META;
    }

    public static final LongField Id = new LongField(META, "id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField VersionId = new StringField(META, "versionid");
    public static final LongField VersionRevision = new LongField(META, "versionrevision").setDefault(0L);

    public VersionToken getVersion() {
        String v = getString(VersionId);
        // A null or blank column reads back as null, not as a token with empty text.
        return StringUtils.isBlank(v) ? null : new VersionToken(v);
    }

    /**
     * Null clears versionid and a token stores its state id; both branches reset versionrevision
     * to 0.
     */
    public void setVersion(VersionToken version) {
        if (version == null) {
            setNull(VersionId);
            setLong(VersionRevision, 0L);
        } else {
            setString(VersionId, version.getStateId());
            setLong(VersionRevision, 0L);
        }
    }
}
