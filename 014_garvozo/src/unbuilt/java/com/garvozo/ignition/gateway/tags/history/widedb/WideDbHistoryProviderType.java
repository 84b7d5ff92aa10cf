/*
 * Registers the "widedb" history provider type. It gives the type id, a name and description
 * string, and WideDbSettingsRecord as the type's settings record. createHistoryProvider reads the
 * profile's settings row, resolves its datasource id to a datasource, and builds a provider tied
 * to that datasource's name.
 */
package com.garvozo.ignition.gateway.tags.history.widedb;

import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

import javax.annotation.Nullable;

public class WideDbHistoryProviderType extends TagHistoryProviderType {

    public static final String TYPE_ID = "widedb";


    public WideDbHistoryProviderType() {
        super(TYPE_ID, "WideDbSettingsRecord.Type.Name", "WideDbSettingsRecord.Type.Description");
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) throws Exception {

        // The cast relies on this type's settings record being WideDbSettingsRecord, as
        // getSettingsRecordType declares.
        WideDbSettingsRecord settings = (WideDbSettingsRecord) findProfileSettingsRecord(context, profile);
        Datasource ds = context.getDatasourceManager().getDatasource(settings.getDatsourceId().longValue());
        // When no datasource matches the id, the provider is still built here, with a null
        // datasource name.
        return new WideDbHistoryProvider(context, profile.getName(), ds == null ? null : ds.getName());
    }

    /**
     * Agrees with the provider's status information, which sets allowsStorage to false.
     */
    public boolean supportsStorage() {
        return false;
    }

    @Nullable
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return WideDbSettingsRecord.META;
    }


}
