/*
 * Turns a batch of device read items into one FINS memory area read command and spreads the reply
 * back onto the items. The companion invoke checks that the items share one memory area and, for
 * timers and counters, a compatible data type. It then merges their word ranges into one span and
 * takes the area code and start address from the first item. On success, onSendSuccess decodes
 * each item's value at its offset inside the response data. Send failures and nonzero main
 * response codes mark every item bad. Each outcome posts one read success or failure event to the
 * diagnostics bus.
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
import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryAreaReadResponse
import com.garvozo.omron.fins.MemoryLocation
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UNumber
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Instances come only from the companion invoke, which derives the command from the items.
 * Decoding measures every offset from the first item's address, so the first item's address must
 * also be the command's start address.
 */
class FinsReadRequest private constructor(
    private val send: suspend (MemoryAreaReadCommand) -> MemoryAreaReadResponse,
    private val items: List<DeviceReadItem<FinsAddress, Any?>>,
    private val command: MemoryAreaReadCommand,
    private val diagnosticsBus: CounterDiagnosticsBus
) : AbstractFinsRequest<MemoryAreaReadResponse>() {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override val priority: Request.Priority = Request.Priority.REGULAR

    /** Factor converting a word offset from the first item's address into a byte offset in the
     * response data: 1 for timer/counter flags, 4 for IR, 2 otherwise.
     */
    private val offsetMultiplier: Int = items.first().address.let { item ->
        when (item.area) {
            // Only the first item's area and data type choose the factor, and it is applied to
            // every item in the batch. Invoke ensures a shared area and, for TIM and CNT, a
            // compatible data type.
            FinsAddress.Area.TIM, FinsAddress.Area.CNT -> when (item.dataType) {
                is FinsDataType.Bool -> 1
                else -> 2
            }
            FinsAddress.Area.IR -> 4
            else -> 2
        }
    }

    /**
     * Hands the prebuilt command to the injected send function and returns its reply unchanged.
     */
    override suspend fun sendCommand(): MemoryAreaReadResponse = send(command)

    override fun onSendSuccess(response: MemoryAreaReadResponse) {
        // A zero main response code means the read succeeded. Any other code makes every item
        // fail.
        if (response.responseCode.mainCode == 0.toUByte()) {
            // The response data starts at the address of the first item.
            val offsetAddress = items.first().address.address

            val values: List<Any?> = items.map {
                val address = it.address
                val dataType = address.dataType
                // Example: first item at word 100, this item at word 103 and multiplier 2 give
                // byte offset 6 into the response data.
                val offset = (address.address - offsetAddress).toInt() * offsetMultiplier
                // Array items are decoded as a whole block starting at their offset, shaped by the
                // address dimensions.
                if (address is FinsArrayAddress) {
                    FinsByteUtil.getArray(response.data, offset, dataType, address.dimensions)
                } else if (dataType is FinsDataType.Bit) {
                    // A bit item reads its whole underlying value as a Long, and anything that is
                    // neither Number nor UNumber counts as 0. For example, value 0b1010 with index
                    // 1 shifts to 0b101 and yields 1, so the stored result is a Long 0 or 1.
                    val longValue = FinsByteUtil.get(response.data, offset, dataType.underlying).let { value ->
                        when (value) {
                            is Number -> value.toLong()
                            is UNumber -> value.toLong()
                            else -> 0b0L
                        }
                    }

                    // Shift the long by the index of the bit, then select the lowest bit.
                    (longValue ushr dataType.index.toInt()) and 0b1L
                } else {
                    FinsByteUtil.get(response.data, offset, dataType)
                }
            }

            // Values are assigned back by position, so values must keep the order of items.
            if (items.size == values.size) {
                items.forEachIndexed { i, item ->
                    item.value = values[i]
                    if (logger.isTraceEnabled) logger.trace("address=${item.address}, value=${values[i]}")
                }
                diagnosticsBus.send(CounterDiagnosticsEvent.ReadSuccess)
            } else {
                logger.warn("items.size (${items.size}) != values.size (${values.size})")
                // Every item gets the same status, and only one failure event is posted for the
                // whole batch.
                items.forEach { it.setError(StatusCodes.Bad_UnexpectedError) }
                diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
            }
        } else {
            // The looked-up code and subcodes are used only in the debug log. Each item gets the
            // generic BAD status.
            val (code, subcodes) = ErrorCodes.lookup(response.responseCode)
            items.forEach {
                logger.debug("read from ${it.address} failed: $code: $subcodes")
                it.setError(StatusCode.BAD)
            }
            diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
        }
    }

    /**
     * Runs when sending fails with an exception. The exception is logged once, every item is
     * marked BAD, and one failure is counted.
     */
    override fun onSendFailure(ex: Throwable) {
        logger.debug("reading ${items.size} items failed", ex)
        items.forEach {
            logger.trace("reading from ${it.address} failed")
            it.setError(StatusCode.BAD)
        }
        diagnosticsBus.send(CounterDiagnosticsEvent.ReadFailure)
    }

    companion object {
        /**
         * Lets callers write FinsReadRequest(send, items, diagnosticsBus). The items list must not
         * be empty, because first() and reduce throw on an empty list.
         */
        operator fun invoke(
            send: suspend (MemoryAreaReadCommand) -> MemoryAreaReadResponse,
            items: List<DeviceReadItem<FinsAddress, Any?>>,
            diagnosticsBus: CounterDiagnosticsBus
        ): FinsReadRequest {
            val area = items.first().address.area
            // One command reads one memory area, so mixing areas fails here with an
            // IllegalArgumentException.
            require(items.all { it.address.area == area }) { "all items must address the same memory area" }

            if (area == FinsAddress.Area.TIM || items.first().address.area == FinsAddress.Area.CNT) {
                val dataType = items.first().address.dataType
                // Timer and counter batches must match the first item's data type, and that type
                // must be Bool or Bcd16. These are the two cases the offset multiplier and area
                // code handle.
                require(items.all { it.address.dataType.isA(dataType) }) {
                    "timer and counter items must address the same datatype"
                }

                require(dataType is FinsDataType.Bool || dataType is FinsDataType.Bcd16) {
                    "area=$area, dataType=$dataType"
                }
            }

            // The combined range gives the word count sent in the command. For example, if combine
            // yields 100..103, four words are requested.
            val range =
                items.map { it.address.range() }
                    .reduce(IntRange::combine)

            // Number of words spanned by all items:
            val numberOfItems: UShort = (range.last - range.first + 1).toUShort()

            // The code depends on the area and, for TIM and CNT, on whether the first item is
            // Bool. TIM and CNT share the same codes, so CNT is told apart only by the address
            // offset added below.
            val areaCode: Byte =
                when (area) {
                    FinsAddress.Area.CIO -> 0xB0.toByte()
                    is FinsAddress.Area.EM -> {
                        area.bank?.let {
                            // EM banks 0..15 map to 0xA0 plus the bank, higher banks to 0x50 plus
                            // the bank; e.g. bank 3 gives 0xA3 and bank 0x10 gives 0x60. With no
                            // bank the current-bank code 0x98 is used.
                            val offset = if (it in 0u..15u) 0xA0u else 0x50u
                            (offset + it).toUByte()
                        }?.toByte() ?: 0x98.toByte()
                    }
                    FinsAddress.Area.WR -> 0xB1.toByte()
                    FinsAddress.Area.HR -> 0xB2.toByte()
                    FinsAddress.Area.TIM -> items.first().address.dataType.let { dataType ->
                        if (dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                    }
                    FinsAddress.Area.CNT -> items.first().address.dataType.let { dataType ->
                        if (dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                    }
                    FinsAddress.Area.DM -> 0x82.toByte()
                    FinsAddress.Area.AR -> 0xB3.toByte()
                    FinsAddress.Area.IR -> 0xDC.toByte()
                    FinsAddress.Area.DR -> 0xBC.toByte()
                }

            // The start address comes from the first item. For example, CNT word 5 becomes 0x8005
            // and DR word 3 becomes 0x203.
            val address = items.first().address.address.let { addr ->
                // CNT, IR and DR addresses are offset from the start of their area code
                when (area) {
                    FinsAddress.Area.CNT -> (addr + 0x8000u).toUShort()
                    FinsAddress.Area.IR -> (addr + 0x100u).toUShort()
                    FinsAddress.Area.DR -> (addr + 0x200u).toUShort()
                    else -> addr
                }
            }

            // The word count goes into the command's items field. The unsigned start address is
            // reinterpreted as a signed Short for MemoryLocation.
            return FinsReadRequest(
                send,
                items,
                MemoryAreaReadCommand(
                    MemoryLocation(
                        areaCode = areaCode,
                        address = address.toShort(),
                    ),
                    items = numberOfItems,
                ),
                diagnosticsBus
            )
        }
    }


}
