/*
 * Defines a stored record, keyed by ProfileId, that links to a TagProviderSettingsRecord. It holds
 * an optional default datasource reference, a version token split across an id column and a
 * revision column, and an edit-permissions blob. The static block hides the key, reference and
 * version fields on generated forms and gives the blob a permissions editor. getVersion and
 * setVersion convert between the two version columns and a VersionToken.
 */
package com.garvozo.ignition.gateway.tags.provider;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.web.components.editors.PermissionsConfigEditorSource;

import fenmevik.dataset.SFieldFlags;

public class InternalTagProviderRecord extends PersistentRecord {
    public static final RecordMeta<InternalTagProviderRecord> META = new RecordMeta<>(
        InternalTagProviderRecord.class,
        "InternalTagProvider"
    );

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * ProfileId is both the primary key and the id column behind the Profile reference, so at most
     * one of these records exists per settings record id.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<TagProviderSettingsRecord> Profile = new ReferenceField<>(META, TagProviderSettingsRecord.META,
        "Profile", ProfileId);

    public static final LongField DefaultDatasourceId = new LongField(META, "DefaultDatasourceId");
    public static final ReferenceField<DatasourceRecord> DefaultDatasource = new ReferenceField<>(META, DatasourceRecord.META,
        "DefaultDatasource", DefaultDatasourceId);

    public static final StringField VersionId = new StringField(META, "VersionId");
    public static final LongField VersionRevision = new LongField(META, "VersionRevision");
    public static final BlobField EditPermissions = new BlobField(META, "EditPermissions");

    static {
        // These fields are still stored; only their form display is turned off, so they are set in
        // code rather than by users.
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
        VersionId.getFormMeta().setVisible(false);
        VersionRevision.getFormMeta().setVisible(false);

        EditPermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
    }

    public Long getId() {
        return getLong(ProfileId);
    }

    /**
     * Absence is decided by VersionId alone. A stored id with a null revision yields revision 0.
     * For example, id "a" with no revision gives VersionToken("a", 0).
     */
    public VersionToken getVersion() {
        if (isNull(VersionId)) {
            return null;
        }
        else {
            String id = getString(VersionId);
            Long rev = getLong(VersionRevision);
            return new VersionToken(id, rev == null ? 0 : rev);
        }
    }

    /**
     * version must be non-null because it is dereferenced directly; there is no way to clear the
     * columns through this method.
     */
    public void setVersion(VersionToken version) {
        setString(VersionId, version.getStateId());
        setLong(VersionRevision, version.getRevision());
    }
}
