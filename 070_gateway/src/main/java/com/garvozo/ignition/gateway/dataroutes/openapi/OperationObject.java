/*
 * One API operation: tags, texts, parameters, request body and responses, plus a deprecated flag
 * and an internal flag written under "x-internal".
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.annotations.SerializedName;

import java.util.List;

public record OperationObject(
    List<String> tags,
    String summary,
    String description,
    ExternalDocumentationObject externalDocs,
    List<ParameterObject> parameters,
    RequestBodyObject requestBody,
    ResponsesObject responses,
    boolean deprecated,
    @SerializedName("x-internal") boolean internal // non-standard
) {}
