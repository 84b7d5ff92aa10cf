/*
 * Root OpenAPI document holding the version string, info, external docs, path map and components,
 * with tag groups serialized as "x-tagGroups".
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public record OasObject(
    String openapi,
    InfoObject info,
    ExternalDocumentationObject externalDocs,
    Map<String, PathItem> paths,
    ComponentsObject components,
    @SerializedName("x-tagGroups") List<GroupObject> groups
) {}
