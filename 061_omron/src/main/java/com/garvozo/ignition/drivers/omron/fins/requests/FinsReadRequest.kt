/*
 * Builds and runs one FINS memory area read that covers a batch of driver read items in the same
 * memory area, then decodes the reply back into each item. The companion invoke validates the
 * batch. It takes the area code and starting word from the first item and sizes the command from
 * the items' merged address ranges. onSendSuccess slices the response bytes by each item's
 * distance from the first item and sets values, or sets errors when the response code is nonzero.
 * onSendFailure sets errors from the thrown exception, and the success and failure paths each end
 * by sending one ReadSuccess or ReadFailure event.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.isA
import com.garvozo.ignition.drivers.omron.fins.address.range
import com.garvozo.ignition.drivers.omron.fins.util.FinsByteUtil
import com.garvozo.ignition.drivers.omron.fins.util.combine
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.omron.fins.ErrorCodes
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryAreaReadResponse
import com.garvozo.omron.fins.MemoryLocation
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UNumber
import org.slf4j.LoggerFactory

/**
 * Suspending function supplied by the caller; the request passes its command to it and waits for
 * the FINS response.
 */
private typealias MemoryAreaReadRequestSend = suspend (command: FinsCommand) -> FinsResponse

/**
 * The constructor is private, so instances are built through the companion invoke, which checks
 * the items and builds the command first.
 */
class FinsReadRequest private constructor(
    private val send: MemoryAreaReadRequestSend,
    private val items: List<DeviceReadItem<FinsAddress, Any?>>,
    private val command: MemoryAreaReadCommand,
    private val diagnosticsBus: CounterDiagnosticsBus
) : AbstractFinsRequest<MemoryAreaReadResponse>() {
    private val logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Reads are queued at REGULAR priority, while FinsWriteRequest uses ELEVATED.
     */
    override val priority = Request.Priority.REGULAR

    // Number of bytes a single address occupies in the response data; turns an
    // address offset into a byte offset into the response.
    private val offsetMultiplier = when (items.first().address.area) {
        // Only the first item decides the multiplier. The companion requires every TIM/CNT item to
        // share that item's datatype family, so one multiplier fits the whole batch.
        FinsAddress.Area.TIM, FinsAddress.Area.CNT -> if (items.first().address.dataType is FinsDataType.Bool) {
            // TIM/CNT bools are encoded as single bytes in the response data
            1
        } else {
            // other values are encoded as two bytes in the response data
            2
        }
        FinsAddress.Area.IR -> {
            // each IR address occupies 4 bytes in the response data
            4
        }
        else -> 2 // all other areas are accessed via words
    }

    /**
     * The cast throws ClassCastException if send returns any other kind of FinsResponse.
     */
    override suspend fun sendCommand(): MemoryAreaReadResponse {
        return send(command) as MemoryAreaReadResponse
    }

    override fun onSendSuccess(response: MemoryAreaReadResponse) {
        // A main response code of zero means the read was accepted. Any other code skips decoding
        // and marks every item bad.
        if (response.responseCode.mainCode.toUInt() == 0u) {
            // Offsets are measured from the first item's address, which the command also starts
            // from, so the first item is expected to hold the lowest address in the batch.
            val baseAddress = items.first().address.address
            val values = items.map {
                val address = it.address
                val dataType = address.dataType

                // Worked example: DM items at 100 and 103 with multiplier 2 give offset (103 -
                // 100) * 2 = 6. An IR item two addresses past the base gives 2 * 4 = 8.
                val offset = (address.address - baseAddress).toInt() * offsetMultiplier
                when (address) {
                    is FinsArrayAddress -> FinsByteUtil.getArray(response.data, offset, dataType, address.dimensions)
                    else -> when (dataType) {
                        is FinsDataType.Bit -> {
                            // A bit is read by fetching its whole underlying value and then
                            // shifting and masking. An underlying value that is neither Number nor
                            // UNumber counts as 0. Example: 0x0024 with index 2 gives 0x0024 ushr
                            // 2 = 0x9, and 0x9 and 1 = 1.
                            val v = when (val underlyingValue = FinsByteUtil.get(response.data, offset, dataType.underlying)) {
                                is Number -> underlyingValue.toLong()
                                is UNumber -> underlyingValue.toLong()
                                else -> 0L
                            }
                            (v ushr dataType.index.toInt()) and 0x01L
                        }
                        else -> FinsByteUtil.get(response.data, offset, dataType)
                    }
                }
            }

            when {
                // Values are paired with items by index, so they are only handed out when the two
                // counts match.
                items.size == values.size -> {
                    items.forEachIndexed { index, item ->
                        item.setValue(values[index])
                        // takeIf skips building the trace string when trace logging is off.
                        logger.takeIf { it.isTraceEnabled }?.trace(
                            "address=${item.address}, value=${values[index]}"
                        )
                    }
                    diagnosticsBus.send(CounterDiagnosticsEvent.ReadSuccess)
                }
                else -> {
                    // On a count mismatch no item receives a value; all of them are failed
                    // instead.
                    logger.warn("items.size (${items.size}) != values.size (${values.size})")
                    // this one's not necessarily expected, so set errors on all datapoints to
                    // ensure they're updated.
                    items.forEach { item ->
                        item.setError(StatusCodes.Bad_UnexpectedError)
                    }
                    diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
                }
            }
        } else {
            // ErrorCodes.lookup turns the response code into main and sub descriptions for the log
            // only. Every item gets plain BAD whatever the code was.
            val (mainCode, subCod) = ErrorCodes.lookup(response.responseCode)
            items.forEach {
                logger.debug("read from ${it.address} failed: $mainCode: $subCod")
                it.setError(StatusCode.BAD)
            }
            diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
        }
    }

    /**
     * Used when sending throws. The exception's OPC UA status code is applied to every item if it
     * carries one, otherwise BAD.
     */
    override fun onSendFailure(ex: Throwable) {
        logger.debug("reading ${items.size} items failed", ex)
        val statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD)
        items.forEach {
            logger.trace("reading from ${it.address} failed")
            it.setError(statusCode)
        }
        diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
    }

    companion object {
        /**
         * Validates the batch and builds the single read command. items.first() throws
         * NoSuchElementException on an empty list. require throws IllegalArgumentException when
         * items span different areas, or when TIM/CNT items mix datatype families or use a type
         * other than Bool or Bcd16.
         */
        operator fun invoke(
            send: MemoryAreaReadRequestSend,
            items: List<DeviceReadItem<FinsAddress, Any?>>,
            diagnosticsBus: CounterDiagnosticsBus
        ): FinsReadRequest {
            val firstItem = items.first()
            val memoryArea = firstItem.address.area
            require(items.all { it.address.area == memoryArea }) {
                "all items must address the same memory area"
            }

            // all TIM/CNT items must address the same datatype family.
            if ((memoryArea == FinsAddress.Area.TIM || firstItem.address.area == FinsAddress.Area.CNT)) {
                val firstDataType = firstItem.address.dataType
                require(items.all { it.address.dataType.isA(firstDataType) }) {
                    "timer and counter items must address the same datatype"
                }

                // Only Bool and Bcd16 are accepted for TIM/CNT, matching the two area codes and
                // the 1-byte or 2-byte offset multipliers chosen from the first item.
                require(firstDataType is FinsDataType.Bool || firstDataType is FinsDataType.Bcd16) {
                    "area=$memoryArea, dataType=$firstDataType"
                }
            }

            // Picks the command's area code byte from the area. TIM and CNT share codes and are
            // told apart by the word address below. EM example: bank 3 gives 0xA3, bank 17 gives
            // 0x60 + 1 = 0x61, and an EM area without a bank gives 0x98.
            val memoryAddressCode = when (memoryArea) {
                FinsAddress.Area.CIO -> 0xB0
                FinsAddress.Area.HR -> 0xB2
                FinsAddress.Area.WR -> 0xB1
                FinsAddress.Area.AR -> 0xB3
                FinsAddress.Area.DM -> 0x82
                FinsAddress.Area.CNT -> if (firstItem.address.dataType is FinsDataType.Bool) {
                    0x09
                } else {
                    0x89
                }
                FinsAddress.Area.TIM -> if (firstItem.address.dataType is FinsDataType.Bool) {
                    0x09
                } else {
                    0x89
                }
                FinsAddress.Area.IR -> 0xDC
                FinsAddress.Area.DR -> 0xBC
                is FinsAddress.Area.EM -> memoryArea.bank
                    ?.let { bank ->
                        if (bank in 0u..15u) {
                            // EM bank 0-15 -> 0xA0-0xAF
                            (0xA0.toUByte() + bank).toUByte()
                        } else {
                            // EM bank 16+ -> 0x60 onwards
                            (0x60.toUByte() + (bank - 16u)).toUByte()
                        }
                    }?.toInt() ?: 0x98
            }.toByte()

            // CNT, IR and DR start at fixed word offsets: CNT address 5 becomes 0x8005, IR address
            // 5 becomes 0x105 and DR address 5 becomes 0x205.
            val address = when (memoryArea) {
                FinsAddress.Area.CNT -> (firstItem.address.address + 0x8000u).toUShort()
                FinsAddress.Area.IR -> (firstItem.address.address + 0x100u).toUShort()
                FinsAddress.Area.DR -> (firstItem.address.address + 0x200u).toUShort()
                else -> firstItem.address.address
            }

            // Each item contributes its address range and the ranges are merged with combine. The
            // item count is the merged span, so a merged range of 100..104 asks for 5 items.
            val range = items.map { it.address.range() }.reduce(IntRange::combine)
            val command = MemoryAreaReadCommand(
                MemoryLocation(
                    /* addressCode = */ memoryAddressCode,
                    /* word = */ address
                ),
                /* numberOfItems = */ ((range.last - range.first) + 1).toUShort()
            )

            return FinsReadRequest(send, items, command, diagnosticsBus)
        }
    }
}
