/*
 * Short listing entry for a resource: its name, whether it is enabled, and the modes it is defined
 * in.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.util.List;

public record ResourceInfoBrief(
        @Description("Name of the resource")
        String name,
        @Description("Whether the resource is currently enabled")
        boolean enabled,
        @Description("The modes this resource is defined in")
        List<String> modes) {}
