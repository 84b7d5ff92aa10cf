/*
 * Base for a kind of OPC connection that is handled as an extension point type; subclasses create
 * connections from a stored server settings record and may offer extra tag group or tag
 * properties.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Optional;

public abstract class OpcConnectionType extends BaseExtensionPointType {

    public OpcConnectionType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Derives the localization keys from the type id, e.g. "Foo" gives
     * "OPCServerTypes.Foo.Display" and "OPCServerTypes.Foo.Description".
     */
    public OpcConnectionType(String typeId) {
        super(
            typeId,
            "OPCServerTypes." + typeId + ".Display",
            "OPCServerTypes." + typeId + ".Description"
        );
    }

    public abstract OpcConnection createNewOpcConnection(OPCServerSettingsRecord serverSettings, GatewayContext context) throws Exception;

    /**
     * Empty unless a subclass overrides it, as is the tag variant below.
     */
    public Optional<Collection<Property<?>>> getTagGroupExtensionProperties() {
        return Optional.empty();
    }

    public Optional<Collection<Property<?>>> getTagExtensionProperties() {
        return Optional.empty();
    }

}
