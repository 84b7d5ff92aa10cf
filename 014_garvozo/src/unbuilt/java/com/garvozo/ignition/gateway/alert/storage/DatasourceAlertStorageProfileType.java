/*
 * Registers the DATASOURCE alert storage type, whose profiles log alerts to a table in a chosen
 * datasource. createNewProfile reads the profile's settings row, keyed by the profile id. It
 * passes the datasource id, auto-create flag, table name and column names to a new
 * DatasouceAlertStorageProfile, together with the profile's name and retention.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DatasourceAlertStorageProfileType extends AlertStorageProfileType {

    public DatasourceAlertStorageProfileType(GatewayContext context) {
        super("DATASOURCE", context); //$NON-NLS-1$
    }

    @Override
    public AlertStorageProfile createNewProfile(AlertStorageProfileRecord profile, GatewayContext context) throws Exception {
        // The settings row shares its primary key with the profile, so the profile id finds it
        // directly.
        DatasourceAlertStorageProfileProperties props = context.getPersistenceInterface().find(DatasourceAlertStorageProfileProperties.META, profile.getId());
        // A profile with no settings row cannot be built, and the exception message names that
        // profile.
        if (props == null) {
            throw new NullPointerException("No properties found for alert storage profile: " + profile.getName()); //$NON-NLS-1$
        }

        // The arguments are positional and are all strings after the flag, so their order must
        // match the constructor's parameters exactly; a swap would send alert data to the wrong
        // columns without any error here.
        return new DatasouceAlertStorageProfile(context,
                profile.getName(),
                props.getLong(DatasourceAlertStorageProfileProperties.DatasourceId),
                props.getBoolean(DatasourceAlertStorageProfileProperties.AutoCreate),
                props.getString(DatasourceAlertStorageProfileProperties.TableName),
                props.getString(DatasourceAlertStorageProfileProperties.KeyColumn),
                props.getString(DatasourceAlertStorageProfileProperties.SystemColumn),
                props.getString(DatasourceAlertStorageProfileProperties.PathColumn),
                props.getString(DatasourceAlertStorageProfileProperties.StateNameColumn),
                props.getString(DatasourceAlertStorageProfileProperties.SeverityColumn),
                props.getString(DatasourceAlertStorageProfileProperties.ActiveValueColumn),
                props.getString(DatasourceAlertStorageProfileProperties.ActiveTimestampColumn),
                props.getString(DatasourceAlertStorageProfileProperties.ClearedValueColumn),
                props.getString(DatasourceAlertStorageProfileProperties.ClearedTimestampColumn),
                props.getString(DatasourceAlertStorageProfileProperties.UserColumn),
                props.getString(DatasourceAlertStorageProfileProperties.DisplayPathColumn),
                props.getString(DatasourceAlertStorageProfileProperties.AcknowledgedTimestampColumn),
                profile.getRetention());
    }

    /**
     * Names the properties record defined alongside this type as the record that holds its
     * settings.
     */
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return DatasourceAlertStorageProfileProperties.META;
    }

}
