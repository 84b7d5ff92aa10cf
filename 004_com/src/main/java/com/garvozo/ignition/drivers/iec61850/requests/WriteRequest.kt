/*
 * Performs one write to a device node as a queued request. If the trial has not expired, it first
 * applies the value to the server-side node and records that status on the write item. It then
 * sends the node to the device on the IO dispatcher, and sets the status to BAD if the device
 * answers with anything other than Success. Every path ends by sending either a WriteSuccess or a
 * WriteFailure event to the device's diagnostics channel.
 */
package com.garvozo.ignition.drivers.iec61850.requests

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.garvozo.ignition.drivers.iec61850.opcua.diagnostics.DiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.Node
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.sdk.server.AccessContext
import org.eclipse.milo.opcua.sdk.server.AttributeWriter
import org.eclipse.milo.opcua.sdk.server.nodes.UaServerNode
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.LoggerFactory

class WriteRequest(
    private val device: Iec61850Device,
    private val node: Node,
    private val writeItem: Iec61850WriteItem,
) : Request {

    private val logger = LoggerFactory.getLogger(javaClass)

    override val priority: Request.Priority
        get() = Request.Priority.ELEVATED

    override suspend fun execute(context: Request.ExecutionContext) {
        // Only an explicit false lets the write go ahead; any other value takes the rejection
        // path, which marks the item BAD without contacting the device.
        if (LicenseManager.trialExpired == false) {
            executeWrite()
        } else {
            writeItem.setStatus(StatusCode.BAD)
            logger.warn("Error setting value on ${node.address}: trial expired")
            device.diagnosticsChannel.send(DiagnosticsEvent.WriteFailure)
        }
    }

    private suspend fun executeWrite() {

        // apply the written value to the server-side node first
        val status = AttributeWriter.writeAttribute(
            AccessContext.INTERNAL,
            writeItem.node as UaServerNode,
            writeItem.writeValue.attributeId,
            writeItem.writeValue.value,
            writeItem.writeValue.indexRange,
        )

        // The device write below runs whatever this local status is, so a device success leaves
        // this value in place and a device failure replaces it with BAD.
        writeItem.setStatus(status)

        // The client call is moved onto Dispatchers.IO so that it does not occupy the dispatcher
        // the request runs on.
        val result = withContext(Dispatchers.IO) {
            logger.debug("Calling WriteNode on ${node.address}...")
            device.client.WriteNode(node)
        }

        if (result == ClientMMSErrorCode.Success) {
            device.diagnosticsChannel.send(DiagnosticsEvent.WriteSuccess)
        } else {
            // set the writeItem status to indicate bad status
            writeItem.setStatus(StatusCode.BAD)

            logger.warn("Error setting value on ${node.address}: $result")
            // report the failure to diagnostics
            device.diagnosticsChannel.send(  DiagnosticsEvent.WriteFailure )
        }

    }

}
