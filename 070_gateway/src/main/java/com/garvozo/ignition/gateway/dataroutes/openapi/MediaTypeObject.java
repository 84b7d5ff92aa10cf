/*
 * Schema plus either a single example or a named examples object for one media type.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

public record MediaTypeObject(
    JsonObject schema,
    JsonElement example,
    JsonObject examples
) {}
