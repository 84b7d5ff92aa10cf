/*
 * Configuration record with one required type string, used as the profile type in a service
 * connector's extension point config.
 */
package com.garvozo.ignition.gateway.serviceconnector;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record ServiceConnectorProfile(@Required String type) implements ExtensionPointProfileConfig {}
