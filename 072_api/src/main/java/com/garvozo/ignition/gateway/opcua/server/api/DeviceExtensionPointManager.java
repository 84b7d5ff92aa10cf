/*
 * Narrows the extension point manager to device extension points and reports the device resource
 * type, the same constant DeviceExtensionPoint returns.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;

public interface DeviceExtensionPointManager extends ExtensionPointManager<DeviceExtensionPoint<?>> {

    @Override
    default ResourceType getExtensionPointResourceType() {
        return DeviceExtensionPoint.DEVICE_RESOURCE_TYPE;
    }
}
