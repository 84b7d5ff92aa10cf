/*
 * Reusable schemas and parameters, each keyed by name, for the API document.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Map;

public record ComponentsObject(Map<String, JsonObject> schemas, Map<String, ParameterObject> parameters) {}
