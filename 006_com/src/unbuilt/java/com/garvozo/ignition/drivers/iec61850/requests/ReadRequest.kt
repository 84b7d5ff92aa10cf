/*
 * Serves one batched read. A single blocking MMS read of the parent node refreshes it from the
 * device, and then each read item takes its value from an attribute of its own local node. All
 * items share one outcome, so an expired trial or a non-success MMS code marks every item BAD.
 * Each run sends exactly one ReadSuccess or ReadFailure diagnostics event.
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
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [Request] that reads from attributes of [Node].
 */
class ReadRequest(
    private val device: Iec61850Device,
    private val parentNode: Node,
    private val readItems: List<Iec61850ReadItem>,
    private val timestampsToReturn: TimestampsToReturn
) : Request {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    override val priority = Request.Priority.REGULAR

    override suspend fun execute(context: Request.ExecutionContext) {
        // When the trial has expired, no device call is made at all.
        if (!LicenseManager.trialExpired) {
            executeRead()
        } else {
            logger.debug("Error reading ${parentNode.address}: trial expired")
            readItems.forEach { it.error = StatusCode.BAD }
            device.diagnosticsChannel.send(DiagnosticsEvent.ReadFailure)
        }
    }

    private suspend fun executeRead() {
        // ReadNodeBlocking blocks its thread, so it runs on the IO dispatcher and only its result
        // code comes back to this coroutine.
        val readResult = withContext(Dispatchers.IO) {
            logger.debug("Calling ReadNodeBlocking on ${parentNode.address}...")
            device.client.ReadNodeBlocking(parentNode)
        }

        if (readResult != ClientMMSErrorCode.Success) {
            logger.debug("Error reading ${parentNode.address}: $readResult")
            readItems.forEach { it.error = StatusCode.BAD }
            device.diagnosticsChannel.send(DiagnosticsEvent.ReadFailure)
        } else {
            // readAttribute works on local node state, so these values reflect what
            // ReadNodeBlocking just pulled in. Each item applies its own attribute id, index range
            // and encoding, with the shared timestampsToReturn.
            readItems.forEach { readItem ->
                readItem.value = readItem.node.readAttribute(
                    AttributeContext(device.context.server),
                    readItem.readValueId.attributeId,
                    timestampsToReturn,
                    readItem.readValueId.indexRange,
                    readItem.readValueId.dataEncoding
                )
            }

            device.diagnosticsChannel.send(DiagnosticsEvent.ReadSuccess)
        }
    }
}
