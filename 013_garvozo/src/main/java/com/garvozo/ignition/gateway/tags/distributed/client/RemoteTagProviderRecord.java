/*
 * Persistent layout for remote tag provider settings in the "GanTagProviderSettings" table, where
 * each row is tied to one tag provider profile by ProfileId. The static field descriptors define
 * the columns, and the accessors read and write through them. The migration strategy reads these
 * rows as its settings source.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sqltags.distributed.RemoteProviderSettings;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;

import fenmevik.dataset.SFieldFlags;

public class RemoteTagProviderRecord extends PersistentRecord implements RemoteProviderSettings {
    public static final RecordMeta<RemoteTagProviderRecord> META = new RecordMeta<>(RemoteTagProviderRecord.class, "GanTagProviderSettings");

    /**
     * As primary key that also backs the Profile reference, it allows at most one settings row per
     * profile.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<TagProviderSettingsRecord> Profile = new ReferenceField<>(META, TagProviderSettingsRecord.META, "Profile",
        ProfileId);

    /**
     * Mandatory; it holds the remote Gateway name that becomes the settings' serverName.
     */
    public static final StringField ServerName = new StringField(META, "ServerName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);
    /**
     * Stored history modes; RemoteTagProviderSettings declares its own enum with the same constant
     * names.
     */
    public enum HistoryAccessMode { GatewayNetwork, Database }


    /**
     * Mandatory name of the tag provider on the remote Gateway; the migration maps it to
     * remoteProviderName.
     */
    public static final StringField ProviderName = new StringField(META, "ProviderName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

    //History connection information
    public static final EnumField<HistoryAccessMode> HistoryMode =
        new EnumField<>(META, "HistoryMode", HistoryAccessMode.class).setDefault(HistoryAccessMode.GatewayNetwork);

    /**
     * Holds the raw datasource id; HistoryDatasource below resolves it to a DatasourceRecord.
     */
    public static final LongField HistoryDatasourceId = new LongField(META, "HistoryDatasourceId");
    /**
     * The migration encodes this reference under historyDatasourceName.
     */
    public static final ReferenceField<DatasourceRecord> HistoryDatasource = new ReferenceField<>(
        META,
        DatasourceRecord.META,
        "HistoryDatasource",
        HistoryDatasourceId
        );

    public static final StringField HistoryDriverName = new StringField(META, "HistoryDriverName");
    public static final StringField HistoryProviderName = new StringField(META, "HistoryProviderName");

    /**
     * Defaults to true, matching the settings default of alarmStatusEnabled.
     */
    public static final BooleanField AlarmStatusEnabled = new BooleanField(META, "AlarmStatusEnabled").setDefault(true);
    /**
     * Defaults to Queried, matching the settings default of alarmMode.
     */
    public static final EnumField<AlarmStatusMode> AlarmMode = new EnumField<>(META, "AlarmMode", AlarmStatusMode.class).setDefault(AlarmStatusMode.Queried);

    @Override
    public RecordMeta<RemoteTagProviderRecord> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(ProfileId);
    }

    public TagProviderSettingsRecord getProfile() {
        return findReference(Profile);
    }

    public String getServer() {
        return getString(ServerName);
    }

    public void setServer(String server) {
        setString(ServerName, server);
    }

    public String getProvider() {
        return getString(ProviderName);
    }

    public void setProvider(String server) {
        setString(ProviderName, server);
    }

    public HistoryAccessMode getHistoryAccessMode() {
        return getEnum(HistoryMode);
    }

    public String getHistoryDriverName() {
        return getString(HistoryDriverName);
    }

    public String getHistoryProviderName() {
        return getString(HistoryProviderName);
    }

    public Boolean isAlarmStatusEnabled() {
        return getBoolean(AlarmStatusEnabled);
    }

    /**
     * Determines how alarm status is read from the remote Gateway.
     */
    public enum AlarmStatusMode {
        /**
         * Remote alarm status is queried as necessary through the Gateway network.
         */
        Queried,
        /**
         * Remote alarm status is subscribed to.
         */
        Subscribed

    }

    /**
     * Returns the stored mode, falling back to the field default Queried for new records.
     */
    public AlarmStatusMode getAlarmStatusMode() {
        return getEnum(AlarmMode);
    }
}
