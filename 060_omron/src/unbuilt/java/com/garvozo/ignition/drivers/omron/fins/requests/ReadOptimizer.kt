/*
 * Turns a batch of FINS read items into a list of FinsRequests, one per group of items. Items are
 * grouped by memory area, and in the timer and counter areas Bool-typed items are kept apart from
 * the rest. Each group then passes through a RangeOptimizer built from maxGap and maxSize. Each
 * resulting item list becomes a FinsReadRequest that shares the send function and the diagnostics
 * bus. If building one throws, an ErrorReadRequest takes its place and reports the failure on its
 * items when executed.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request.ExecutionContext
import io.netty.buffer.ByteBuf

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

class ReadOptimizer(
    maxGap: Int = 0,
    maxSize: Int = 240,
    private val send: suspend (ByteBuf) -> ByteBuf,
    private val diagnosticsBus: CounterDiagnosticsBus,
) {
    private val rangeOptimizer = RangeOptimizer(maxGap, maxSize)

    /**
     * Convert a list of [DeviceReadItems][DeviceReadItem] into a list of efficient Requests.
     */
    fun optimize(
        readItems: List<DeviceReadItem<FinsAddress, Any>>,
    ): List<FinsRequest> {
        // Items from different areas are never merged into one request.
        val byArea = readItems.groupBy { it.address.area }

        val optimized = byArea.flatMap { (area, items) ->
            @Suppress("RemoveExplicitTypeArguments")
            val rangeOptimized = if (area == FinsAddress.Area.TIM || area == FinsAddress.Area.CNT) {
                // Timer and counter areas: group up the BIT and WORD items and
                // call the optimize() method twice, once for each group of items.
                val byType = items.groupBy { it.address.dataType is FinsDataType.Bool }
                (byType[true]?.let { rangeOptimizer.optimize<DeviceReadItem<FinsAddress, Any>>(it) { it } } ?: emptyList()) +
                    (byType[false]?.let { rangeOptimizer.optimize<DeviceReadItem<FinsAddress, Any>>(it) { it } } ?: emptyList())
            } else {
                rangeOptimizer.optimize(items) { it }
            }

            // Only the item list of each pair is kept, and each list becomes the items of one
            // request.
            rangeOptimized.map { it.second }
        }

        return optimized.map {
            try {
                FinsReadRequest(send, it, diagnosticsBus)
            } catch (ex: Throwable) {
                // The status comes from the exception if it carries one, otherwise
                // Bad_UnexpectedError, and the whole group fails together.
                ErrorReadRequest(
                    UaException.extractStatusCode(ex).orElse(StatusCode(StatusCodes.Bad_UnexpectedError)),
                    it,
                )
            }
        }
    }

    private class ErrorReadRequest(
        private val error: StatusCode,
        private val items: List<DeviceReadItem<FinsAddress, Any>>,
    ) : FinsRequest {

        override val priority: Request.Priority = Request.Priority.REGULAR

        override suspend fun execute(context: ExecutionContext) {
            // The status is set only when this request is executed, not when it is constructed.
            items.forEach { it.error = error }
        }
    }
}
