/*
 * Reads one IEC 61850 parent node from the device and answers every pending read item grouped
 * under it. The blocking client call runs on the IO dispatcher. On success, each item is filled
 * from its own variable node. On failure or an expired trial, every item gets BAD. Each request
 * sends exactly one ReadSuccess or ReadFailure event, however many items it carries.
 */
package com.garvozo.ignition.drivers.iec61850.requests

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.garvozo.ignition.drivers.iec61850.opcua.diagnostics.DiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.Node

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.milo.opcua.sdk.server.AccessContext
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ReadRequest(
    private val device: Iec61850Device,
    private val parentNode: Node,
    private val readItems: List<Iec61850ReadItem>,
    private val timestampsToReturn: TimestampsToReturn
) : Request {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override val priority = Request.Priority.REGULAR

    override suspend fun execute(context: Request.ExecutionContext) {
        // When the trial has expired, the device is never contacted and all items fail together.
        if (!LicenseManager.trialExpired) {
            executeRead()
        } else {
            logger.debug("Error reading ${parentNode.getAddress()}: trial expired")
            readItems.forEach { it.setError(StatusCode.BAD) }
            device.diagnosticsChannel.send(DiagnosticsEvent.ReadFailure)
        }
    }


    private suspend fun executeRead() {
        // ReadNodeBlocking blocks its thread, so it is shifted onto the IO dispatcher instead of
        // holding the coroutine's current thread.
        val result = withContext(Dispatchers.IO) {
            logger.debug("Calling ReadNodeBlocking on ${parentNode.getAddress()}...")
            device.client.ReadNodeBlocking(parentNode)
        }

        when (result) {
            // The result code only says whether the device read worked. Each item's value is then
            // produced by AttributeReader from its node, with internal access, using the item's
            // attribute id, index range, encoding and the request's timestamps.
            ClientMMSErrorCode.Success -> readItems.forEach { readItem ->
                val value = AttributeReader.readAttribute(
                    AccessContext.INTERNAL,
                    readItem.node,
                    readItem.readValueId.attributeId,
                    timestampsToReturn,
                    readItem.readValueId.indexRange,
                    readItem.readValueId.dataEncoding
                )
                readItem.setValue(value)
            }
            else -> {
                // Any non-Success code fails the whole group. For example, five items give five
                // BAD results but only one ReadFailure event.
                logger.debug("Error reading ${parentNode.getAddress()}: $result")
                readItems.forEach { it.setError(StatusCode.BAD) }
                device.diagnosticsChannel.send(DiagnosticsEvent.ReadFailure)
                // Returning here skips the success event below, so one request never records both
                // outcomes.
                return
            }
        }

        device.diagnosticsChannel.send(DiagnosticsEvent.ReadSuccess)
    }
}
