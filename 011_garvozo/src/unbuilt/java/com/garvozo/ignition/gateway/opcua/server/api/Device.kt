package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.xopc.driver.api.PollingMetrics
import java.util.Optional
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.api.AddressSpace

/**
 * Abstraction of an OPC UA device residing in the server's `Device` address space.
 */
interface Device : AddressSpace, Lifecycle {
    /**
     * The name of this device.
     *
     * @return the name of the device.
     */
    val name: String

    /**
     * @return the type of device.
     */
    val typeId: String

    /**
     * @return the current status of the device.
     */
    val status: String

    /**
     * @return polling metrics for this device.
     */
    @JvmDefault
    @Suppress("DEPRECATION")
    @Deprecated(
        "use getSamplingMetrics() instead",
        ReplaceWith("getSamplingMetrics()")
    )
    /**
     * Implementers that report nothing inherit an empty result, so callers must handle absence
     * rather than null.
     */
    fun getPollingMetrics(): Optional<PollingMetrics> = Optional.empty()

    /**
     * @return sampling metrics for this device.
     */
    @JvmDefault
    fun getSamplingMetrics(): Optional<SamplingMetrics> = Optional.empty()

    /**
     * @return status page javascript file URL for this device.
     */
    @JvmDefault
    fun getStatusPageJsUrl(): Optional<String> = Optional.empty()

    /**
     * @return status page javascript library name for this device.
     */
    @JvmDefault
    fun getStatusPageJsLibraryName(): Optional<String> = Optional.empty()
}
