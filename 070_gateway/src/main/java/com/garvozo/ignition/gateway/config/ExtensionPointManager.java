/*
 * Gives the resource type a manager's extension points belong to and the collection holding them.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public interface ExtensionPointManager<E extends ExtensionPoint<?>> {
    ResourceType getExtensionPointResourceType();

    ExtensionPointCollection<E> getExtensionPointCollection();
}
