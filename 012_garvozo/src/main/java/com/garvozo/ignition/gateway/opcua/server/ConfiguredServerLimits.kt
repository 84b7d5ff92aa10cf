package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfigLimits
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

/**
 * Server limits: Milo's defaults, except the session count, which comes from the advanced settings.
 */
internal class ConfiguredServerLimits(
    private val config: IgnitionOpcUaServerConfig
) : OpcUaServerConfigLimits {
    /**
     * Read from the config on every call. Every other limit keeps the interface default because
     * only this getter is overridden.
     */
    override fun getMaxSessions(): UInteger = Unsigned.uint(config.advanced.maxSessionCount)
}
