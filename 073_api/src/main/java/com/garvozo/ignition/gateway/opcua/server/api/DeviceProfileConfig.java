/*
 * Profile part of a device config: the device type name, an optional browse path and optional role
 * permission mappings, with `ListType` naming the list's element class for the OpenAPI
 * annotations.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record DeviceProfileConfig(
        String type,
        @Nullable String browsePath,
        @ListType(RolePermissionMapping.class) @Nullable List<RolePermissionMapping> rolePermissionMappings
) implements ExtensionPointProfileConfig {}
