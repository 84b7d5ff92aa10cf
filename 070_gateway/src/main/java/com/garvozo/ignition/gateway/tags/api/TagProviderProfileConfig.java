/*
 * Profile settings shared by every tag provider type: the type id plus the backfill and tag
 * reference store flags. Their declared defaults are false and true. The record also holds the
 * tag-provider resource type constant that TagProviderExtensionPoint and TagProviderManager
 * return.
 */
package com.garvozo.ignition.gateway.tags.api;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record TagProviderProfileConfig(
    @Required String type,
    @DefaultValue("false")
    @Description(
        """
        If **true**, data will be allowed to arrive out of order from the source. Data from the past will be stored to \
        history, but will not be used for alarms, scripts, or subscriptions. If **false**, each value will be \
        processed fully as it arrives."""
    ) boolean allowBackfill,
    @DefaultValue("true")
    @Description(
        "Enables the storing of Tag Reference entries to a database on the local Gateway for analysis in a Designer"
    ) boolean enableTagReferenceStore
) implements ExtensionPointProfileConfig {

    public static final ResourceType TAG_PROVIDER_RESOURCE_TYPE = new ResourceType("ignition", "tag-provider");

    /**
     * Type is null here, so this constant carries only the flag defaults.
     * TagProviderExtensionPoint.defaultProfile builds its own instance with the type id set and
     * the same flags.
     */
    public static final TagProviderProfileConfig DEFAULT_CONFIG = new TagProviderProfileConfig(null, false, true);
}
