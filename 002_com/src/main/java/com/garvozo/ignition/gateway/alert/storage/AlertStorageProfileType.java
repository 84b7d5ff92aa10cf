/*
 * Base for storage profile types. Each concrete type turns a stored record and the gateway context
 * into a live storage profile through createNewProfile.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class AlertStorageProfileType extends BaseExtensionPointType {

    public AlertStorageProfileType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    /**
     * Passes the strings built from typeId directly as the name and description; for example,
     * typeId db gives AlertStorageProfileTypes.db.Display and
     * AlertStorageProfileTypes.db.Description.
     */
    public AlertStorageProfileType(String typeId, GatewayContext context) {
        super(typeId,
            "AlertStorageProfileTypes." + typeId + ".Display",
            "AlertStorageProfileTypes." + typeId + ".Description");
    }

    public abstract AlertStorageProfile createNewProfile(
        AlertStorageProfileRecord record, GatewayContext context)
        throws Exception;
}
