/*
 * Description and link for documentation outside the API document.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

public record ExternalDocumentationObject(String description, String url) {}
