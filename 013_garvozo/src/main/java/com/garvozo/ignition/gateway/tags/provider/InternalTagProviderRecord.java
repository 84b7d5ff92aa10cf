/*
 * Defines a persistent record type, stored under the meta name "InternalTagProvider", that holds a
 * tag provider's settings. Each row is keyed by the id of a provider settings record and holds a
 * default datasource reference, a version id string, a value persistence mode, a read-only flag
 * and three permission blobs. The static field descriptors are all bound to META, and instances
 * read and write through them. The version is exposed as a VersionToken built from the VersionId
 * string. Setting it also writes zero to the deprecated revision column.
 */
package com.garvozo.ignition.gateway.tags.provider;

import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;

import fenmevik.dataset.SFieldFlags;

public class InternalTagProviderRecord extends PersistentRecord {

    public static final RecordMeta<InternalTagProviderRecord> META =
        new RecordMeta<>(InternalTagProviderRecord.class, "InternalTagProvider");

    /**
     * As the primary key, this id allows at most one row per provider settings record, and it is
     * also the key column that backs the Profile reference below.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<TagProviderSettingsRecord> Profile =
        new ReferenceField<>(META, TagProviderSettingsRecord.META, "Profile", ProfileId);

    // The default datasource of this provider
    public static final LongField DefaultDatasourceId = new LongField(META, "DefaultDatasourceId");
    public static final ReferenceField<DatasourceRecord> DefaultDatasource =
        new ReferenceField<>(META, DatasourceRecord.META, "DefaultDatasource", DefaultDatasourceId);

    public static final StringField VersionId = new StringField(META, "VersionId");
    /**
     * A row with no stored value reads as the Database persistence mode, given by the enum
     * constant's string form.
     */
    public static final StringField ValuePersistence = new StringField(META, "ValuePersistence")
        .setDefault(TagProviderValuePersistence.Database.toString());

    @Deprecated
    public static final LongField VersionRevision = new LongField(META, "VersionRevision");

    public static final BlobField ReadPermissions = new BlobField(META, "ReadPermissions");
    public static final BooleanField ReadOnly = new BooleanField(META, "ReadOnly");
    public static final BlobField WritePermissions = new BlobField(META, "WritePermissions");
    public static final BlobField EditPermissions = new BlobField(META, "EditPermissions");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(ProfileId);
    }

    /**
     * @return the stored version token, or null if no version id has been set
     */
    public VersionToken getVersion() {
        // The null check comes before the read, so a row with no version id yields null rather
        // than a token built from a null id.
        if (isNull(VersionId)) {
            return null;
        }

        String id = getString(VersionId);
        return new VersionToken(id);
    }

    /**
     * The version must be non-null, because its state id is read straight away and a null argument
     * throws NullPointerException.
     */
    public void setVersion(VersionToken version) {
        setString(VersionId, version.getStateId());
        // Every version change also resets the deprecated revision column to 0, so the column
        // never keeps a value from an earlier version.
        setLong(VersionRevision, 0L);
    }

}
