/*
 * Abstract base for a kind of tag provider built on BaseExtensionPointType. Each subclass supplies
 * the factory method that builds a GatewayTagProvider from a gateway context and its stored
 * settings record.
 */
package com.garvozo.ignition.gateway.tags.api;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;

public abstract class TagProviderExtensionPointType extends BaseExtensionPointType {

    public TagProviderExtensionPointType(String typeId) {
        // The name and description strings come from the type id by a fixed pattern. For example,
        // type id memory gives TagProviderTypes.memory.Display and
        // TagProviderTypes.memory.Description.
        super(typeId, "TagProviderTypes." + typeId + ".Display", "TagProviderTypes." + typeId + ".Description");

    }

    public TagProviderExtensionPointType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    public abstract GatewayTagProvider createNewProvider(GatewayContext context, TagProviderSettingsRecord settings) throws Exception;
}
