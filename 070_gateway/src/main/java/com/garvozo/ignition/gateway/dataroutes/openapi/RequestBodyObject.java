/*
 * Request body description, required flag and media entries keyed by string.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import java.util.Map;

public record RequestBodyObject(String description, boolean required, Map<String, MediaTypeObject> content) {}
