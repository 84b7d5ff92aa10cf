/*
 * Builds DatasourceTagProvider instances from a provider profile. It loads the matching
 * DatasourceProviderSettingsRecord by the profile's id, resolves the record's datasource
 * reference, and passes the datasource name and the two poll values to instantiateProvider, which
 * a subclass can override to build a different provider. The persistence session opened for the
 * lookup is closed whether creation succeeds or fails.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagProvider;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderType;

/**
 * A factory for creating DatasourceTagProviders from profile records.
 */
public class DatasourceProviderType extends SQLTagProviderType {
    public DatasourceProviderType() {
        // The no-argument form registers under the type id "DATASOURCE_PROVIDER".
        super("DATASOURCE_PROVIDER");
    }

    public DatasourceProviderType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    @Override
    public TagProvider createNewProvider(SQLTagProviderRecord profile, GatewayContext context) throws Exception {

        PersistenceSession session = context.getPersistenceInterface().getSession();

        try {

            // Finding by profile id works because the settings record's primary key is the
            // profile's id.
            DatasourceProviderSettingsRecord props =
                    session.find(DatasourceProviderSettingsRecord.META, profile.getId());

            if (props == null) {
                // Missing settings are reported as a NullPointerException that names the profile.
                throw new NullPointerException("No properties found for SQLTags provider profile: " + profile.getName());
            }

            int pollRate = props.getInt(DatasourceProviderSettingsRecord.ConfigPoll);
            int pollOverlap = props.getInt(DatasourceProviderSettingsRecord.PollOverlap);
            // Returns null when the referenced datasource cannot be found, which is handled just
            // below.
            DatasourceRecord dS = props.findReference(DatasourceProviderSettingsRecord.Datasource);

            if (dS == null)
                throw new Exception("Datasource not found for datasource tag provider.");

            // The provider receives only names and numbers, not records, so nothing it holds
            // depends on the session that is closed below.
            return instantiateProvider(context, profile.getName(), dS.getName(), pollRate, pollOverlap);


        } finally {
            try {
                // Close failures are ignored so they cannot replace a returned provider or the
                // exception already being thrown.
                session.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Override point for subclasses that need another provider class built from the same settings.
     */
    protected TagProvider instantiateProvider(GatewayContext context, String name, String dsName, int pollRate, int pollOverlap) {
        return new DatasourceTagProvider(context, name, dsName, pollRate, pollOverlap);
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return DatasourceProviderSettingsRecord.META;
    }
}
