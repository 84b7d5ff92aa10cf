/*
 * Writes one value in two steps: it first applies the value to the local node's attribute, then
 * pushes the node to the device with an MMS WriteNode call. The item's status comes from the local
 * step (GOOD, or the UaException's code). It becomes BAD if the device write fails or the trial
 * has expired. Each run sends exactly one WriteSuccess or WriteFailure diagnostics event.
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
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.LoggerFactory

/**
 * A [Request] that writes a value to an attribute of [Node].
 */
class WriteRequest(
    private val device: Iec61850Device,
    private val node: Node,
    private val writeItem: Iec61850WriteItem
) : Request {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * ELEVATED, whereas ReadRequest uses REGULAR.
     */
    override val priority: Request.Priority = Request.Priority.ELEVATED

    override suspend fun execute(context: Request.ExecutionContext) {
        if (!LicenseManager.trialExpired) {
            executeWrite()
        } else {
            writeItem.status = StatusCode.BAD
            logger.warn("Error setting value on ${node.address}: trial expired")
            device.diagnosticsChannel.send(DiagnosticsEvent.WriteFailure)
        }
    }

    private suspend fun executeWrite() {
        // The local attribute is written before WriteNode so that the node holds the new value
        // when it is sent to the device.
        try {
            writeItem.node.writeAttribute(
                AttributeContext(device.context.server),
                writeItem.writeValue.attributeId,
                writeItem.writeValue.value,
                writeItem.writeValue.indexRange
            )
            writeItem.status = StatusCode.GOOD
        } catch (e: UaException) {
            writeItem.status = e.statusCode
        }

        // The call blocks, so it runs on the IO dispatcher; it is reached even when the local
        // write threw.
        val writeResult = withContext(Dispatchers.IO) {
            logger.debug("Calling WriteNode on ${node.address}...")
            device.client.WriteNode(node)
        }

        // On success, the status left by the local write step is kept unchanged.
        if (writeResult != ClientMMSErrorCode.Success) {
            writeItem.status = StatusCode.BAD
            logger.warn("Error setting value on ${node.address}: $writeResult")
            device.diagnosticsChannel.send(DiagnosticsEvent.WriteFailure)
        } else {
            device.diagnosticsChannel.send(DiagnosticsEvent.WriteSuccess)
        }
    }
}
