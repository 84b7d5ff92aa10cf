/*
 * Logo image link and alternate text, placed under InfoObject's "x-logo".
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

public record LogoObject(String url, String altText) {}
