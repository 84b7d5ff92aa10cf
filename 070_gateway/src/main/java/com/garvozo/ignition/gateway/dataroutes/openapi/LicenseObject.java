/*
 * License name, identifier and link for the API info block.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

public record LicenseObject(String name, String identifier, String url) {}
