/*
 * Holds the single setting of a managed tag provider, a non-use counter whose schema annotations
 * declare default 0 and minimum 0. Default is the instance with count 0.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;

public record ManagedTagProviderSettings(
    @Description("The number of times the provider has not been used")
    @DefaultValue("0")
    @Minimum("0")
    int nonUseCount
) {
    public static final ManagedTagProviderSettings Default = new ManagedTagProviderSettings(0);
}
