/*
 * Sends one FINS memory area write for a single driver write item and reports the outcome as the
 * item's status. Three factory objects build the command: FinsArrayWriteRequest for array
 * addresses, FinsScalarWriteRequest for whole scalar values and FinsScalarBitWriteRequest for one
 * bit. Each factory encodes the value to bytes, maps the area to an area code, shifts CNT (and,
 * for word writes, IR and DR) to a fixed word offset, and picks an item count. The built request
 * passes the command to the supplied send function. It then sets GOOD or BAD from the response
 * code, or the exception's status on failure, and sends one WriteSuccess or WriteFailure event.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.google.common.primitives.Bytes
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.FinsScalarAddress
import com.garvozo.ignition.drivers.omron.fins.address.elementCount
import com.garvozo.ignition.drivers.omron.fins.address.itemCount
import com.garvozo.ignition.drivers.omron.fins.address.nativeSize
import com.garvozo.ignition.drivers.omron.fins.util.getBytes
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.omron.fins.ErrorCodes
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryAreaWriteResponse
import com.garvozo.omron.fins.MemoryLocation
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The constructor is private; the nested factory objects build instances after turning the item
 * into a ready command.
 */
class FinsWriteRequest private constructor(
    private val send: suspend (FinsCommand) -> FinsResponse,
    private val item: DeviceWriteItem<FinsAddress>,
    private val command: MemoryAreaWriteCommand,
    private val diagnosticsBus: CounterDiagnosticsBus,
) : AbstractFinsRequest<MemoryAreaWriteResponse>() {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Writes are queued at ELEVATED priority, while FinsReadRequest uses REGULAR.
     */
    override val priority: Request.Priority
        get() = Request.Priority.ELEVATED

    /**
     * The cast throws ClassCastException if send returns any other kind of FinsResponse.
     */
    override suspend fun sendCommand(): MemoryAreaWriteResponse {
        return send(command) as MemoryAreaWriteResponse
    }

    override fun onSendSuccess(response: MemoryAreaWriteResponse) {
        // A main response code of zero marks the write GOOD. Any other code is decoded by
        // ErrorCodes.lookup for the warning only, and the item gets plain BAD.
        if (response.responseCode.mainCode.toUByte() == 0u.toUByte()) {
            item.setStatus(StatusCode.GOOD)
            diagnosticsBus.send(CounterDiagnosticsEvent.WriteSuccess)
        } else {
            val (main, sub) = ErrorCodes.lookup(response.responseCode)
            logger.warn("write to ${item.address} failed: $main: $sub")
            item.setStatus(StatusCode.BAD)
            diagnosticsBus.send(CounterDiagnosticsEvent.WriteFailure)
        }
    }

    /**
     * Used when sending throws. The item takes the exception's OPC UA status code if it carries
     * one, otherwise BAD.
     */
    override fun onSendFailure(ex: Throwable) {
        logger.warn("write to ${item.address} failed", ex)
        item.setStatus(UaException.extractStatusCode(ex).orElse(StatusCode.BAD))
        diagnosticsBus.send(CounterDiagnosticsEvent.WriteFailure)
    }

    /**
     * Factory for items whose address is a FinsArrayAddress; the cast throws ClassCastException
     * for any other address kind.
     */
    object FinsArrayWriteRequest {
        operator fun invoke(
            send: suspend (FinsCommand) -> FinsResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus,
        ): FinsWriteRequest {
            // A null write value is rejected with Bad_TypeMismatch before any request exists.
            val value = item.writeValue.value.value.value ?: throw UaException(StatusCodes.Bad_TypeMismatch)
            // Nested arrays are flattened, so a 2x3 value becomes 6 elements. That length must
            // equal the address's element count, or the write is rejected as Bad_TypeMismatch.
            val flat = ArrayUtil.flatten(value)

            val len = java.lang.reflect.Array.getLength(flat)

            val address = item.address as FinsArrayAddress
            if (len.toUInt() != address.elementCount()) {
                throw UaException(StatusCodes.Bad_TypeMismatch)
            }

            // Each element is encoded with the address's datatype, and the pieces are joined in
            // flattened order into one data block.
            val elements = Array(len) { i ->
                val elem = java.lang.reflect.Array.get(flat, i)
                elem.getBytes(address.dataType)
            }
            val data = Bytes.concat(*elements)

            // The byte sum is an Int, and converting it back with toByte wraps to the intended
            // code. Example: EM bank 2 gives 0xA2, bank 18 gives 0x60 + 2 = 0x62, and an EM area
            // without a bank gives 0x98.
            val areaCode = when (val area = address.area) {
                FinsAddress.Area.CIO -> 0xB0.toByte()
                FinsAddress.Area.WR -> 0xB1.toByte()
                FinsAddress.Area.HR -> 0xB2.toByte()
                FinsAddress.Area.AR -> 0xB3.toByte()
                FinsAddress.Area.DM -> 0x82.toByte()
                FinsAddress.Area.IR -> 0xDC.toByte()
                FinsAddress.Area.DR -> 0xBC.toByte()
                FinsAddress.Area.TIM -> if (address.dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                FinsAddress.Area.CNT -> if (address.dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                // EM banks 0-15 and banks 16+ use separate area code ranges
                is FinsAddress.Area.EM -> area.bank
                    ?.let { bank ->
                        if (bank <= 0x0Fu) {
                            (0xA0.toByte() + bank.toByte()).toByte()
                        } else {
                            (0x60.toByte() + (bank - 0x10u).toByte()).toByte()
                        }
                    } ?: 0x98.toByte()
            }

            // CNT, IR and DR live inside other areas at fixed word offsets
            val wordAddress = when (address.area) {
                FinsAddress.Area.CIO -> address.address
                FinsAddress.Area.WR -> address.address
                FinsAddress.Area.HR -> address.address
                FinsAddress.Area.AR -> address.address
                FinsAddress.Area.DM -> address.address
                // Example: IR address 5 becomes word 0x0105, and DR address 5 becomes 0x0205 on
                // the next line.
                FinsAddress.Area.IR -> (0x0100.toUShort() + address.address.toInt().toUShort()).toUShort()
                FinsAddress.Area.DR -> (0x0200.toUShort() + address.address.toInt().toUShort()).toUShort()
                FinsAddress.Area.TIM -> address.address
                // Example: CNT address 5 becomes word 0x8005. TIM keeps its address and differs
                // from CNT only here.
                FinsAddress.Area.CNT -> (0x8000.toUInt() + address.address.toInt().toUShort()).toUShort()
                is FinsAddress.Area.EM -> address.address
            }

            val memLocation = MemoryLocation(
                areaCode = areaCode,
                wordAddress = wordAddress,
            )

            // The count comes from the address, not from the length of the encoded data.
            val itemCount = address.itemCount().toUShort()
            val command = MemoryAreaWriteCommand(
                memLocation,
                itemCount,
                data
            )

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }

    /**
     * Factory for a single whole value. Bit datatypes must go through FinsScalarBitWriteRequest;
     * require throws IllegalArgumentException for them here.
     */
    object FinsScalarWriteRequest {
        operator fun invoke(
            send: suspend (FinsCommand) -> FinsResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus,
        ): FinsWriteRequest {
            // A null write value is rejected with Bad_TypeMismatch.
            val value = item.writeValue.value.value.value ?: throw UaException(StatusCodes.Bad_TypeMismatch)
            val dataType = item.address.dataType

            require(dataType !is FinsDataType.Bit) { "bit write in non-bit request: ${item.address}" }

            // The encoded byte count also sets the item count for strings below.
            val data = value.getBytes(dataType)

            val areaCode = when (val area = item.address.area) {
                FinsAddress.Area.CIO -> 0xB0.toByte()
                FinsAddress.Area.WR -> 0xB1.toByte()
                FinsAddress.Area.HR -> 0xB2.toByte()
                FinsAddress.Area.AR -> 0xB3.toByte()
                FinsAddress.Area.DM -> 0x82.toByte()
                FinsAddress.Area.IR -> 0xDC.toByte()
                FinsAddress.Area.DR -> 0xBC.toByte()
                FinsAddress.Area.TIM -> if (item.address.dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                FinsAddress.Area.CNT -> if (item.address.dataType is FinsDataType.Bool) 0x09.toByte() else 0x89.toByte()
                // EM banks 0-15 and banks 16+ use separate area code ranges
                is FinsAddress.Area.EM -> area.bank
                    ?.let { bank ->
                        if (bank <= 0x0Fu) {
                            (0xA0.toByte() + bank.toByte()).toByte()
                        } else {
                            (0x60.toByte() + (bank - 0x10u).toByte()).toByte()
                        }
                    } ?: 0x98.toByte()
            }

            // CNT, IR and DR live inside other areas at fixed word offsets
            val wordAddress = when (item.address.area) {
                FinsAddress.Area.CIO -> item.address.address
                FinsAddress.Area.WR -> item.address.address
                FinsAddress.Area.HR -> item.address.address
                FinsAddress.Area.AR -> item.address.address
                FinsAddress.Area.DM -> item.address.address
                FinsAddress.Area.IR -> (0x0100.toUShort() + item.address.address.toInt().toUShort()).toUShort()
                FinsAddress.Area.DR -> (0x0200.toUShort() + item.address.address.toInt().toUShort()).toUShort()
                FinsAddress.Area.TIM -> item.address.address
                FinsAddress.Area.CNT -> (0x8000.toUInt() + item.address.address.toInt().toUShort()).toUShort()
                is FinsAddress.Area.EM -> item.address.address
            }

            // strings are counted in native-size units, rounded up
            val itemCount = if (dataType is FinsDataType.String) {
                // Worked example: native size 2 with 5 data bytes gives (1 + 5) floorDiv 2 = 3
                // items, and 4 bytes gives 2. Other types take the address's item count.
                val nativeSize = item.address.nativeSize().toInt()
                ((nativeSize - 1) + data.size).floorDiv(nativeSize).toUShort()
            } else item.address.itemCount().toUShort()

            val memLocation = MemoryLocation(areaCode, wordAddress)
            val command = MemoryAreaWriteCommand(memLocation, itemCount, data)

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }

    /**
     * Factory for writing one bit. The casts throw ClassCastException unless the address is a
     * FinsScalarAddress with a Bit datatype.
     */
    object FinsScalarBitWriteRequest {
        operator fun invoke(
            send: suspend (FinsCommand) -> FinsResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus,
        ): FinsWriteRequest {
            val address = item.address as FinsScalarAddress
            val dataType = item.address.dataType as FinsDataType.Bit
            // A null write value is written as false, and any non-Boolean value throws
            // Bad_TypeMismatch.
            val value = item.writeValue.value.value.value ?: false
            if (value !is Boolean) throw UaException(StatusCodes.Bad_TypeMismatch)

            // Bit writes use their own area codes, separate from the word codes above. IR and DR
            // fall to the else branch and throw. EM example: bank 1 gives 0x21, bank 16 gives
            // 0xE0, and an EM area without a bank gives 0x0A.
            val areaCode = when (val area = address.area) {
                FinsAddress.Area.CIO -> 0x30.toByte()
                FinsAddress.Area.WR -> 0x31.toByte()
                FinsAddress.Area.HR -> 0x32.toByte()
                FinsAddress.Area.AR -> 0x33.toByte()
                FinsAddress.Area.DM -> 0x02.toByte()
                FinsAddress.Area.TIM -> 0x09.toByte()
                FinsAddress.Area.CNT -> 0x09.toByte()
                // EM banks 0-15 and banks 16+ use separate area code ranges
                is FinsAddress.Area.EM -> area.bank
                    ?.let { bank ->
                        if ((bank) <= 0x0Fu) {
                            (0x20.toByte() + bank.toByte()).toByte()
                        } else {
                            (0xE0.toByte() + (bank - 0x10u).toByte()).toByte()
                        }
                    } ?: 0x0A.toByte()

                else -> throw IllegalArgumentException("no bit code for $this area")
            }

            // Only CNT needs a word offset here, since IR and DR were rejected above. Example: CNT
            // 5 becomes 0x8005.
            val wordAddress = if (address.area == FinsAddress.Area.CNT) {
                (0x8000.toUShort() + address.address.toInt().toUShort()).toUShort()
            } else {
                address.address
            }

            // bitOffset carries the Bit datatype's index, so the command addresses one bit inside
            // the word.
            val memLocation = MemoryLocation(
                areaCode = areaCode,
                wordAddress = wordAddress,
                bitOffset = dataType.index.toUByte()
            )

            // One byte per bit, 0x01 to set and 0x00 to clear, with the item count fixed at 1.
            val data = byteArrayOf(if (value) 0x01 else 0x00)
            val command = MemoryAreaWriteCommand(
                memLocation,
                itemCount = 1.toUShort(),
                data,
            )

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }
}
