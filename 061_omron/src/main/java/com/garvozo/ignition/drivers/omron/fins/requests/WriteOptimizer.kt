/*
 * Turns a batch of device write items into FINS write requests, one request per item, with no
 * merging. Items are grouped by memory area, and each area's items are then split into arrays,
 * single bits and other scalars, each handed to its own request builder. A failure while building
 * one request is caught and replaced by a request that only reports the error status on that item,
 * so the rest of the batch still goes out. Every built request shares the send function and
 * diagnostics bus given to the constructor.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class WriteOptimizer(
    private val send: suspend (FinsCommand) -> FinsResponse,
    private val diagnosticsBus: CounterDiagnosticsBus,
) {
    /**
     * Output order follows the first appearance of each area, and within an area arrays come
     * before scalars and then bit scalars, so results are not in input order; an empty input gives
     * an empty list.
     */
    fun optimize(readItems: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> =
        readItems
            .groupBy { it.address.area }
            .flatMap { (_, areaReadItems) ->
                areaReadItems
                    .groupBy {
                        // The array check comes first, so an array of bits is classed as ARRAY,
                        // not SCALAR_BIT.
                        when (it.address) {
                            is FinsArrayAddress -> WriteType.ARRAY
                            else -> if (it.address.dataType is FinsDataType.Bit) WriteType.SCALAR_BIT else WriteType.SCALAR
                        }
                    }
                    .let { groupedByWriteType ->
                        val arrayItems = groupedByWriteType[WriteType.ARRAY].orEmpty()
                        val scalarItems = groupedByWriteType[WriteType.SCALAR].orEmpty()
                        val scalarBitItems = groupedByWriteType[WriteType.SCALAR_BIT].orEmpty()

                        optimizeArrayItems(arrayItems) +
                            optimizeScalarItems(scalarItems) +
                            optimizeScalarBitItems(scalarBitItems)
                    }
            }

    private fun optimizeArrayItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> =
        items.map { item ->
            try {
                // Only construction is guarded here; failures while the request later executes are
                // not caught by this block.
                FinsWriteRequest.FinsArrayWriteRequest(send, item, diagnosticsBus)
            } catch (ex: Throwable) {
                // The status code carried by the exception is used when it has one; otherwise the
                // item gets Bad_UnexpectedError.
                val error = UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError))
                ErrorWriteRequest(error, item)
            }
        }

    private fun optimizeScalarItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> =
        items.map { item ->
            try {
                FinsWriteRequest.FinsScalarWriteRequest(send, item, diagnosticsBus)
            } catch (ex: Throwable) {
                val error = UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError))
                ErrorWriteRequest(error, item)
            }
        }

    private fun optimizeScalarBitItems(items: List<DeviceWriteItem<FinsAddress>>): List<FinsRequest> =
        items.map { item ->
            try {
                FinsWriteRequest.FinsScalarBitWriteRequest(send, item, diagnosticsBus)
            } catch (ex: Throwable) {
                val error = UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError))
                ErrorWriteRequest(error, item)
            }
        }

    private enum class WriteType {
        ARRAY,
        SCALAR,
        SCALAR_BIT,
    }

    /**
     * Takes the place of a request that could not be built: executing it sends nothing to the
     * device and only sets the stored error status on the item.
     */
    private class ErrorWriteRequest(
        private val error: StatusCode,
        private val item: DeviceWriteItem<FinsAddress>,
    ) : FinsRequest {
        override val priority = Request.Priority.REGULAR

        override suspend fun execute(context: Request.ExecutionContext) {
            item.setStatus(error)
        }
    }
}
