/*
 * Turns a batch of read items into FINS requests. Items are grouped by memory area, merged into
 * ranges by a shared RangeOptimizer, and each range becomes one read request that sends through
 * the supplied function. A range whose request cannot be built instead becomes a request that only
 * marks its items with an error status.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.range
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class ReadOptimizer(
    maxGap: Int = 0,
    maxSize: Int = 240,
    private val send: suspend (FinsCommand) -> FinsResponse,
    private val diagnosticsBus: CounterDiagnosticsBus,
) {
    /**
     * One optimizer, built from maxGap and maxSize, is reused for every area and every call.
     */
    private val rangeOptimizer = RangeOptimizer(maxGap, maxSize)

    fun optimize(readItems: List<DeviceReadItem<FinsAddress, Any?>>): List<FinsRequest> {
        return readItems.groupBy { it.address.area }
            .flatMap { (area, items) ->
                when (area) {
                    // Bool and non-bool items in these areas are optimized as separate ranges
                    FinsAddress.Area.TIM,
                    FinsAddress.Area.CNT -> {
                        // Keying on the Bool check splits TIM and CNT items, so bit reads and word
                        // reads are optimized separately and never share a range.
                        items.groupBy { it.address.dataType is FinsDataType.Bool }
                            .run {
                                val optimizedBools = get(true)?.let { bools ->
                                    rangeOptimizer.optimize(bools, getRange = { address.range() })
                                } ?: emptyList()

                                val optimizedNonBools = get(false)?.let { nonBools ->
                                    rangeOptimizer.optimize(nonBools, getRange = { address.range() })
                                } ?: emptyList()

                                // Bool ranges come before non-bool ranges, and either side is an
                                // empty list when its group is absent.
                                optimizedBools + optimizedNonBools
                            }
                    }

                    else ->
                        rangeOptimizer.optimize(items, getRange = { address.range() })
                }
            }
            .map { it.second }
            .map { items ->
                runCatching {
                    // If construction throws, the exception's status code is used, falling back to
                    // Bad_InternalError, so one bad range does not fail the whole batch.
                    FinsReadRequest(send, items, diagnosticsBus)
                }.getOrElse { ex ->
                    ErrorReadRequest(UaException.extractStatusCode(ex)
                        .orElse(StatusCode(StatusCodes.Bad_InternalError)), items)
                }
            }
    }

    private class ErrorReadRequest(
        private val error: StatusCode,
        private val items: List<DeviceReadItem<FinsAddress, Any?>>,
    ) : FinsRequest {
        override val priority: Request.Priority = Request.Priority.REGULAR

        override suspend fun execute(context: Request.ExecutionContext) {
            // No device traffic happens here; each item just receives the stored status.
            items.forEach { it.setError(error) }
        }
    }
}
