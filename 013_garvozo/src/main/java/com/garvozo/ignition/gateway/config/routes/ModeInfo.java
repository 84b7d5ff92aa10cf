/*
 * Describes one deployment mode in responses: name, title, description and the count of non-folder
 * resources that the mode itself defines.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

public record ModeInfo(
        @Description("Name of the mode")
        String name,
        @Description("A short title for the mode.")
        String title,
        @Description("A few sentences describing the purpose of the mode.")
        String description,
        @Description("Number of resources defined in this mode")
        long resourceCount) {}
