/*
 * Profile part of an extension point config; type() selects the extension point.
 */
package com.garvozo.ignition.gateway.config;

public interface ExtensionPointProfileConfig {
    String type();
}
