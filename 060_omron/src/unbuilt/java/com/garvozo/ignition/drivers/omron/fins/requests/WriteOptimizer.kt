/*
 * Turns a batch of FINS write items into requests, one per item, so no items are merged. Items are
 * first grouped by area. Each item is then classified as array, bit scalar or other scalar and
 * handed to the matching FinsWriteRequest subtype, together with the shared send function and
 * diagnostics bus. For each area the result lists array requests first, then scalar requests, then
 * bit scalar requests. Any item whose request cannot be built is replaced by an ErrorWriteRequest,
 * which writes the failure status onto that item when executed.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request.ExecutionContext
import io.netty.buffer.ByteBuf

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

class WriteOptimizer(
    private val send: suspend (ByteBuf) -> ByteBuf,
    private val diagnosticsBus: CounterDiagnosticsBus,
) {

    /**
     * Convert a list of [DeviceWriteItems][DeviceWriteItem] into a list of efficient Requests.
     */
    fun optimize(
        readItems: List<DeviceWriteItem<FinsAddress>>,
    ): List<FinsRequest> {

        // we can't do any more optimization than this for Writes, so we'll just split up by Area
        val byArea = readItems.groupBy { it.address.area }
        return byArea.flatMap { (_, items) ->
            // within each group, split out array items
            // anything else is scalar, but bit scalar needs special handling
            val groupedByType = items.groupBy {
                // Order matters: an array address is ARRAY even if its data type is Bit, so only
                // non-array Bit items become SCALAR_BIT.
                when {
                    it.address is FinsArrayAddress -> WriteType.ARRAY
                    it.address.dataType is FinsDataType.Bit -> WriteType.SCALAR_BIT
                    else -> WriteType.SCALAR
                }
            }

            // A missing category yields an empty list, so the matching helper returns no requests
            // for it.
            val arrayItems = groupedByType[WriteType.ARRAY] ?: emptyList()
            val scalarItems = groupedByType[WriteType.SCALAR] ?: emptyList()
            val scalarBitItems = groupedByType[WriteType.SCALAR_BIT] ?: emptyList()

            // For example, an area with one array, two word scalars and one bit yields four
            // requests in the order array, word, word, bit.
            optimizeArrayItems(arrayItems) + optimizeScalarItems(scalarItems) + optimizeScalarBitItems(scalarBitItems)
        }
    }

    /**
     * Each helper maps item for item, so a failure on one item does not affect the others.
     */
    private fun optimizeArrayItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> {
        return items.map {
            try {
                FinsWriteRequest.FinsArrayWriteRequest(send, it, diagnosticsBus)
            } catch (ex: Throwable) {
                // The status comes from the exception when it carries one, otherwise
                // Bad_UnexpectedError.
                ErrorWriteRequest(
                    UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError)),
                    it,
                )
            }
        }
    }

    private fun optimizeScalarItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> {
        return items.map {
            try {
                FinsWriteRequest.FinsScalarWriteRequest(send, it, diagnosticsBus)
            } catch (ex: Throwable) {
                ErrorWriteRequest(
                    UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError)),
                    it,
                )
            }
        }
    }

    private fun optimizeScalarBitItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> {
        return items.map {
            try {
                FinsWriteRequest.FinsScalarBitWriteRequest(send, it, diagnosticsBus)
            } catch (ex: Throwable) {
                ErrorWriteRequest(
                    UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError)),
                    it,
                )
            }
        }
    }

    private class ErrorWriteRequest(
        private val error: StatusCode,
        private val item: DeviceWriteItem<FinsAddress>,
    ) : FinsRequest {

        override val priority: Request.Priority = Request.Priority.REGULAR

        override suspend fun execute(context: ExecutionContext) {
            // The failure is reported only once the request is executed.
            item.status = error
        }
    }

    private enum class WriteType {
        ARRAY,
        SCALAR,
        SCALAR_BIT,
    }
}
