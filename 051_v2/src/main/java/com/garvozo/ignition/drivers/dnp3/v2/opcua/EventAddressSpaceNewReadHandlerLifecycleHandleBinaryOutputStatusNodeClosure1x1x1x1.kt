/*
 * Function object that builds a binary output status node through
 * ReadHandlerLifecycle.addBinaryOutputStatusNode for a point captured at construction.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.HeaderInfo
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode

internal class EventAddressSpaceNewReadHandlerLifecycleHandleBinaryOutputStatusNodeClosure1x1x1x1(
    private val outer: ReadHandlerLifecycle,
    private val address: EventAddressSpace.PointAddress,
    private val info: HeaderInfo,
) : (EventAddressSpace.PointAddress) -> UaVariableNode {
    /**
     * Uses the captured address index and header variation, not the argument passed in.
     */
    override fun invoke(it: EventAddressSpace.PointAddress) =
        outer.addBinaryOutputStatusNode(address.index, info.variation)
}
