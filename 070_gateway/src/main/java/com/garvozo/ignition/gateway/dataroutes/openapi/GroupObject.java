/*
 * A named group of tags; addOpenApiGroup builds one and OasObject lists them.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import java.util.List;

public record GroupObject(String name, List<String> tags) {}
