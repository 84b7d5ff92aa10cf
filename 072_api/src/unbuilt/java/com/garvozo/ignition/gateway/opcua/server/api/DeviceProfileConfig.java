/*
 * Profile part of a device config: its type id, an optional browse path and optional role
 * permission mappings, with the list element type given by ListType.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record DeviceProfileConfig(
    String type,
    @Nullable String browsePath,
    @ListType(RolePermissionMapping.class) @Nullable List<RolePermissionMapping> rolePermissionMappings
) implements ExtensionPointProfileConfig {
}
