/*
 * Client-supplied name, title and description for creating or updating a deployment mode, parsed
 * from the request body by the mode routes.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

public record ModeConfig(
        @Description("Name of the mode")
        String name,
        @Description("A short title for the mode.")
        String title,
        @Description("A few sentences describing the purpose of the mode.")
        String description) {}
