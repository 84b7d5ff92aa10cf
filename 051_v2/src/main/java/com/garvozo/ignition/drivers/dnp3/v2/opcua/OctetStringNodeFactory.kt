/*
 * Builds an octet-string variable node through the read-handler lifecycle, using the captured
 * point address's index and the header info's variation.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.HeaderInfo
import io.stepfunc.dnp3.Variation
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode

internal class OctetStringNodeFactory(
    private val lifecycle: ReadHandlerLifecycle,
    private val address: EventAddressSpace.PointAddress,
    private val info: HeaderInfo,
) : (EventAddressSpace.PointAddress) -> UaVariableNode {
    override fun invoke(it: EventAddressSpace.PointAddress): UaVariableNode =
        lifecycle.addOctetStringNode(address.index, info.variation)
}
