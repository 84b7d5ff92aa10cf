/*
 * Contact name, link and email for the API info block.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

public record ContactObject(String name, String url, String email) {}
