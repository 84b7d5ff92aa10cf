/*
 * Profile settings common to every connection: its type name and a read-only flag.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

public record OpcConnectionConfig(String type, boolean readOnly) implements ExtensionPointProfileConfig {}
