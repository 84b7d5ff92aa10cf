/*
 * Registers the INTERNAL alert storage type, whose profiles keep alert history in the gateway's
 * internal store and need only the profile's name and retention.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class InternalAlertStorageProfileType extends AlertStorageProfileType {

    public static String TYPE = "INTERNAL"; //$NON-NLS-1$

    public InternalAlertStorageProfileType(GatewayContext context) {
        super(TYPE, context);
    }

    @Override
    public AlertStorageProfile createNewProfile(AlertStorageProfileRecord profile, GatewayContext context) throws Exception {
        return new InternalAlertStorageProfile(context, profile.getName(), profile.getRetention());
    }

    /**
     * Returns null because this type keeps no settings beyond the profile record itself.
     */
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return null;
    }


}
