/*
 * Record describing one resource type for API responses. It carries identity, counts, flags,
 * registered extension points, an optional default configuration, and metrics and health checks.
 * The Description and ListType annotations supply field documentation and the list element type,
 * most likely for the OpenAPI schema.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;

import java.util.List;
import java.util.SortedMap;

import org.jspecify.annotations.Nullable;

/**
 * R is the type of defaultConfig, which may be null. Both maps are sorted by their string keys, so
 * iteration follows key order.
 */
public record ResourceTypeInfo<R>(
    @Description("Module identifier")
    String module,

    @Description("Resource type identifier")
    String typeId,

    @Description("Total number of defined resources in the current configuration collection.")
    long total,

    @Description("Number of resources that have definitions in more than one collection")
    long overrides,

    @Description("If true, this resource represents a singleton resource")
    boolean singleton,

    @Description("If true, this resource will have its enabled property automatically set to false when restoring a gateway backup in Restore Disabled mode")
    boolean allowDisableOnRestore,

    @Description("If true, this resource represents an extension point category")
    boolean extensionPoint,

    @ListType(ExtensionPointInfo.class)
    @Description("If this resource is an extension point, this list contains information about the extension points that are registered.")
    List<ExtensionPointInfo> extensionPoints,

    @Nullable R defaultConfig,
    SortedMap<String, IdentifiedMetric> metrics,
    SortedMap<String, IdentifiedHealthCheckResult> healthchecks
) {

}
