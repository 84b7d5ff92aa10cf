/*
 * Connects the address space to the gateway's redundancy manager as a Milo Lifecycle. startup
 * builds an ActiveInactiveFilter from the current activity level and registers it with the
 * manager. When the gateway becomes inactive, the filter writes a bad-status DataValue to every
 * item in observedNodes and sampledNodes, and becoming active does nothing. shutdown removes that
 * same listener, so startup must run before shutdown.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class RedundancyListenerLifecycle(
    private val addressSpace: EventAddressSpace,
) : Lifecycle {
    /**
     * Assigned only in startup; calling shutdown first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var redundancyStateListener: RedundancyStateListener

    override fun startup() {
        val activityLevel =
            addressSpace
                .device
                .context
                .gatewayContext
                .redundancyManager
                .currentState
                .activityLevel

        redundancyStateListener =
            object : ActiveInactiveFilter(activityLevel) {
                // Nothing here restores item values when the gateway becomes active.
                override fun transitionToActive(redundancyState: RedundancyState) { }

                // Marks every observed and sampled item bad while this gateway is inactive.
                override fun transitionToInactive(redundancyState: RedundancyState) {
                    addressSpace.observedNodes
                        .values
                        .forEach { it.item.setValue(DataValue(StatusCode(0x808D0000L))) }

                    addressSpace.sampledNodes
                        .values
                        .forEach { it.item.setValue(DataValue(StatusCode(0x808D0000L))) }
                }
            }

        // Registered only after the listener is built, so shutdown can later remove this exact
        // instance.
        addressSpace
            .device
            .context
            .gatewayContext
            .redundancyManager
            .addRedundancyStateListener(redundancyStateListener)
    }

    override fun shutdown() {
        addressSpace
            .device
            .context
            .gatewayContext
            .redundancyManager
            .removeRedundancyStateListener(redundancyStateListener)
    }
}
