/*
 * Supplies OPC UA server config limits whose maximum session count is read from the settings
 * record on each call; other limits keep the interface defaults.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfigLimits
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

class IgnitionOpcUaServerCompanionInvokeServerConfigClosure internal constructor(
    private val settings: OpcUaServerSettingsRecord
) : OpcUaServerConfigLimits {
    override fun getMaxSessionCount(): UInteger = Unsigned.uint(settings.maxSessionCount)
}
