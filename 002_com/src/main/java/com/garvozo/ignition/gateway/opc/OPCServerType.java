/*
 * Abstract extension-point type whose subclasses build SROPCServer instances from a stored
 * OPCServerSettingsRecord.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class OPCServerType extends BaseExtensionPointType {

    public OPCServerType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    public OPCServerType(String typeId) {
        // For typeId "X", the name and description keys become "OPCServerTypes.X.Display" and
        // "OPCServerTypes.X.Description".
        this(typeId, "OPCServerTypes." + typeId + ".Display", "OPCServerTypes." + typeId + ".Description");
    }

    public abstract SROPCServer createNewOPCServer(OPCServerSettingsRecord settingsRecord, GatewayContext context) throws Exception;

}
