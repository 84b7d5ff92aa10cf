package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

import java.util.Collection;
import java.util.Optional;

/**
 * Base for history provider extension types. Subclasses build a provider from its record and state
 * whether it can store data.
 */
public abstract class TagHistoryProviderType extends BaseExtensionPointType {

    public TagHistoryProviderType(String typeId, String name, String description) {
        super(typeId, name, description);
    }


    /**
     * Whether providers of this type are managed by the system rather than by the user.
     *
     * @return if the provider is managed by the system and shouldn't be managed by the user
     */
    public boolean isSystemManaged() {
        // Subclasses return true to mark their type as system managed. This also makes isEnabled
        // report false.
        return false;
    }

    /**
     * System-managed types are never reported as enabled.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // isSystemManaged is checked first, so super.isEnabled() is never consulted for system
        // managed types.
        return !isSystemManaged() && super.isEnabled();
    }

    /**
     * Create a Tag History Provider given a config record
     * @param record a record belonging to the instance of this type
     * @param context the gateway context
     * @return a history provider corresponding to the provided record
     * @throws Exception for any problem
     */
    public abstract TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord record, GatewayContext context) throws Exception;

    /**
     * Tags providers which supports storage can return true.
     * In general, Query-only providers will return false
     */
    public abstract boolean supportsStorage();


    /**
     * Optional schema for extension properties added to the storage tab.
     * @return the extension properties, or empty if there are none
     */
    public Optional<Collection<Property<?>>> getStorageTagGroupExtensionProperties()
    {
        // Empty adds no properties to the storage tab. Subclasses override this to contribute a
        // schema.
        return Optional.empty();
    }

    /**
     * Optional schema for extension properties added to the storage tag settings.
     * @return the extension properties, or empty if there are none
     */
    public Optional<Collection<Property<?>>> getStorageTagExtensionProperties()
    {
        return Optional.empty();
    }
}
