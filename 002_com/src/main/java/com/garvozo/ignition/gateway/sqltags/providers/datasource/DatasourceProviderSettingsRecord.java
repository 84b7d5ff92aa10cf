/*
 * Declares the persistent settings record for one datasource tag provider profile, stored under
 * the meta name "LegacySQLTProviderSettings". Its primary key ProfileId is also the key column of
 * the Profile reference, so a settings row shares its id with the profile it belongs to. The
 * mandatory Datasource reference and the two poll integers are read when a provider is built from
 * the profile.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * Settings record for {@link DatasourceProviderType}. It has a reference to a
 * {@link com.garvozo.ignition.gateway.datasource.records.DatasourceRecord}, a config poll time, and an overlap value.
 */
public class DatasourceProviderSettingsRecord extends PersistentRecord {
    public static final RecordMeta<DatasourceProviderSettingsRecord> META =
            new RecordMeta<DatasourceProviderSettingsRecord>(
                    DatasourceProviderSettingsRecord.class, "LegacySQLTProviderSettings");

    /**
     * Because this primary key is also the Profile reference's key column, a record can be found
     * directly by the profile id.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<SQLTagProviderRecord> Profile =
            new ReferenceField<SQLTagProviderRecord>(META, SQLTagProviderRecord.META, "Profile", ProfileId);

    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);

    /**
     * The Mandatory flag is added to the reference as well as to DatasourceId, so both the id
     * column and the reference are required.
     */
    @SuppressWarnings("unchecked")
    public static final ReferenceField<DatasourceRecord> Datasource =
            (ReferenceField<DatasourceRecord>) new ReferenceField<DatasourceRecord>(META, DatasourceRecord.META, "Datasource", DatasourceId).addFlag(
                    SFieldFlags.SMANDATORY);

    /**
     * Both poll values default to 1000 when unset; the tag provider later ignores a ConfigPoll of
     * 50 or less and uses its own default.
     */
    public static final IntField ConfigPoll = new IntField(META, "STConfigPoll").setDefault(1000);

    public static final IntField PollOverlap = new IntField(META, "PollOverlap").setDefault(1000);

    static {
        // The profile key and reference are hidden from generated forms, so the link to the
        // profile is not edited by hand.
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
