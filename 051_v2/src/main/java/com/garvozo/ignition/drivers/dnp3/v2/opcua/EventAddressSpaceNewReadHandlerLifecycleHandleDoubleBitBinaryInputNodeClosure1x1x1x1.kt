/*
 * Function object that builds a double-bit binary input node through
 * ReadHandlerLifecycle.addDoubleBitBinaryInputNode for a point captured at construction.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.HeaderInfo
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode

internal class EventAddressSpaceNewReadHandlerLifecycleHandleDoubleBitBinaryInputNodeClosure1x1x1x1(
    private val outer: ReadHandlerLifecycle,
    private val address: EventAddressSpace.PointAddress,
    private val info: HeaderInfo,
) : (EventAddressSpace.PointAddress) -> UaVariableNode {
    /**
     * Uses the captured address index and header variation, not the argument passed in.
     */
    override fun invoke(it: EventAddressSpace.PointAddress) =
        outer.addDoubleBitBinaryInputNode(address.index, info.variation)
}
