/*
 * One response's description plus its content, a JSON object per string key.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Map;

public record ResponseObject(
    String description,
    Map<String, JsonObject> content
) {}
