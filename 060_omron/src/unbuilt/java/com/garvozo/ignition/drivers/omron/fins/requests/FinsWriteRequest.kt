/*
 * Turns a device write item into one FINS memory-area write command and reports how it went. The
 * caller picks one of three factory objects, for array, word-sized scalar or single-bit addresses.
 * Each factory reads the item's value, encodes it into bytes, maps the address area to a memory
 * area code and a shifted word address, and wraps the finished command in the private class. The
 * request then only passes that command to the injected send function. On a reply or an exception
 * it sets the item's status and posts a success or failure counter event.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.google.common.primitives.Bytes
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area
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
 * The constructor is private, so instances come only from the three factory objects below, and the
 * command is fixed when the request is built.
 */
class FinsWriteRequest private constructor(
    private val send: suspend (MemoryAreaWriteCommand) -> MemoryAreaWriteResponse,
    private val item: DeviceWriteItem<FinsAddress>,
    private val command: MemoryAreaWriteCommand,
    private val diagnosticsBus: CounterDiagnosticsBus
) : AbstractFinsRequest<MemoryAreaWriteResponse>() {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Every write request built here reports ELEVATED priority to the request machinery.
     */
    override val priority: Request.Priority = Request.Priority.ELEVATED

    protected override suspend fun sendCommand(): MemoryAreaWriteResponse = send(command)

    /**
     * Only a main response code of zero counts as success. Any other main code, whatever the sub
     * code, marks the item BAD, and ErrorCodes.lookup turns the code pair into the text logged
     * with the address.
     */
    override fun onSendSuccess(response: MemoryAreaWriteResponse) {
        val responseCode = response.responseCode

        if (responseCode.mainCode.toUByte() == 0x00u.toUByte()) {
            item.status = StatusCode.GOOD
            diagnosticsBus.send(CounterDiagnosticsEvent.WriteSuccess)
        } else {
            val (mainCode, subCode) = ErrorCodes.lookup(responseCode)

            logger.warn("write to ${item.address} failed: $mainCode: $subCode")

            item.status = StatusCode.BAD
            diagnosticsBus.send(CounterDiagnosticsEvent.WriteFailure)
        }
    }

    /**
     * An exception thrown while sending is handled like a refused write: it is logged with the
     * address and stack trace, the item is set BAD and a WriteFailure event is posted.
     */
    override fun onSendFailure(ex: Throwable) {
        logger.warn("write to ${item.address} failed", ex)

        item.status = StatusCode.BAD
        diagnosticsBus.send(CounterDiagnosticsEvent.WriteFailure)
    }

    object FinsArrayWriteRequest {
        /**
         * Being an object with operator invoke, this is called like a constructor, as
         * FinsArrayWriteRequest(send, item, bus). It throws UaException Bad_TypeMismatch before
         * any command is built if the value is null or its element count differs from the
         * address's. It throws ClassCastException if the address is not a FinsArrayAddress.
         */
        operator fun invoke(
            send: suspend (MemoryAreaWriteCommand) -> MemoryAreaWriteResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus
        ): FinsWriteRequest {
            val value = item.writeValue.value.value.value            
            if (value == null) {                
                throw UaException(StatusCodes.Bad_TypeMismatch)
            }

            // Multidimensional values are flattened first, so a 2x3 array yields 6 elements and
            // must match an elementCount of 6.
            val flatArray = ArrayUtil.flatten(value)
            val flatArrayLength = java.lang.reflect.Array.getLength(flatArray)

            val address = item.address as FinsArrayAddress

            if (flatArrayLength != elementCount(address)) {
                throw UaException(StatusCodes.Bad_TypeMismatch)
            }

            // Each element is encoded on its own with the address's data type, and the pieces are
            // joined in flattened order, so three elements of two bytes each give a 6-byte
            // payload.
            val data = (0 until flatArrayLength)
                .map { i -> java.lang.reflect.Array.get(flatArray, i) }
                .map { value -> getBytes(value, address.dataType) }
                .let { Bytes.concat(*it.toTypedArray()) }

            // EM worked numbers: bank 3 gives 0xA3, bank 16 gives 0x60 + (16 - 16) = 0x60, and a
            // null bank gives 0x98.
            val memoryAreaCode: Byte = when (val memoryArea = address.area) {
                Area.CIO -> 0xB0u.toByte()
                Area.WR -> 0xB1u.toByte()
                Area.HR -> 0xB2u.toByte()
                Area.AR -> 0xB3u.toByte()
                Area.DM -> 0x82u.toByte()
                Area.IR -> 0xDCu.toByte()
                Area.DR -> 0xBCu.toByte()
                // Timer and counter areas pick 0x09 for a Bool data type and 0x89 for every other
                // type, the same choice the scalar factory makes.
                Area.TIM -> if (address.dataType is FinsDataType.Bool) {
                    0x09u.toByte()
                } else {
                    0x89u.toByte()
                }
                Area.CNT -> if (address.dataType is FinsDataType.Bool) {
                    0x09u.toByte()
                } else {
                    0x89u.toByte()
                }
                // EM banks 0-15 map to 0xA0 + bank, higher banks to 0x60 + (bank - 16)
                is Area.EM -> memoryArea.bank
                    ?.let { if (it <= 15u) (0xA0u + it).toUByte() else (0x60u + (it - 16u)).toUByte() }
                    ?.toByte()
                    ?: 0x98u.toByte()
            }

            // The wire address is shifted for three areas, and toUShort keeps the low 16 bits. CNT
            // address 5 becomes 0x8005, IR 0x10 becomes 0x110 and DR 0x20 becomes 0x220, while
            // every other area is sent unchanged.
            val memoryAreaAddress: UShort = when (address.area) {
                Area.CNT -> (address.address + 0x8000u).toUShort()
                Area.IR -> (address.address + 0x100u).toUShort()
                Area.DR -> (address.address + 0x200u).toUShort()
                else -> address.address
            }

            val memoryAreaLocation = MemoryLocation(memoryAreaCode, memoryAreaAddress)
            // The command's item count comes from itemCount(address), not from the length of the
            // encoded data.
            val itemCount = itemCount(address).toUShort()

            val command = MemoryAreaWriteCommand(memoryAreaLocation, itemCount, data)

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }

    object FinsScalarWriteRequest {
        /**
         * Null values are refused as in the array factory. A Bit data type is refused with
         * IllegalArgumentException instead, because single bits go through
         * FinsScalarBitWriteRequest. The whole value becomes one encoded block.
         */
        operator fun invoke(
            send: suspend (MemoryAreaWriteCommand) -> MemoryAreaWriteResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus
        ): FinsWriteRequest {
            val value = item.writeValue.value.value.value
            if (value == null) {                
                throw UaException(StatusCodes.Bad_TypeMismatch)
            }
            
            val dataType = item.address.dataType
            if (dataType is FinsDataType.Bit) {
                throw IllegalArgumentException("bit write in non-bit request: ${item.address}")
            }

            val data = getBytes(value, dataType)

            val memoryAreaCode = when (val memoryArea = item.address.area) {
                Area.CIO -> 0xB0u.toByte()
                Area.WR -> 0xB1u.toByte()
                Area.HR -> 0xB2u.toByte()
                Area.AR -> 0xB3u.toByte()
                Area.DM -> 0x82u.toByte()
                Area.IR -> 0xDCu.toByte()
                Area.DR -> 0xBCu.toByte()
                Area.TIM -> if (item.address.dataType is FinsDataType.Bool) {
                    0x09u.toByte()
                } else {
                    0x89u.toByte()
                }
                Area.CNT -> if (item.address.dataType is FinsDataType.Bool) {
                    0x09u.toByte()
                } else {
                    0x89u.toByte()
                }
                // EM banks 0-15 map to 0xA0 + bank, higher banks to 0x60 + (bank - 16)
                is Area.EM -> memoryArea.bank
                    ?.let { if (it <= 15u) (0xA0u + it).toUByte() else (0x60u + (it - 16u)).toUByte() }
                    ?.toByte()
                    ?: 0x98u.toByte()
            }

            // These are the same address shifts as in the array factory: CNT adds 0x8000, IR adds
            // 0x100 and DR adds 0x200.
            val memoryAreaAddress: UShort = when (item.address.area) {
                Area.CNT -> (item.address.address + 0x8000u).toUShort()
                Area.IR -> (item.address.address + 0x100u).toUShort()
                Area.DR -> (item.address.address + 0x200u).toUShort()
                else -> item.address.address
            }

            // For example, with a native size of 2, a 5-byte string gives (5 + 1) / 2 = 3 items
            // and a 4-byte string gives 2.
            val itemCount: UShort = if (dataType is FinsDataType.String) {
                // strings are counted in native-size units, rounded up
                val nativeSize = nativeSize(item.address)
                val dataLength = data.size.toUInt()
                ((dataLength + (nativeSize - 1u)) / nativeSize).toUShort()
            } else {
                // Non-string scalars take their count straight from itemCount.
                itemCount(item.address).toUShort()
            }

            val command = MemoryAreaWriteCommand(
                MemoryLocation(memoryAreaCode, memoryAreaAddress),
                itemCount,
                data
            )

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }

    object FinsScalarBitWriteRequest {
        /**
         * Both casts throw ClassCastException when the address is not a scalar Bit address. A null
         * value is written as false, while any non-Boolean value throws Bad_TypeMismatch.
         */
        operator fun invoke(
            send: suspend (MemoryAreaWriteCommand) -> MemoryAreaWriteResponse,
            item: DeviceWriteItem<FinsAddress>,
            diagnosticsBus: CounterDiagnosticsBus
        ): FinsWriteRequest {
            val address = item.address as FinsScalarAddress
            val boolDataType = item.address.dataType as FinsDataType.Bit

            val value = item.writeValue.value.value.value ?: false
            if (value !is Boolean) {
                throw UaException(StatusCodes.Bad_TypeMismatch)
            }

            // Bit writes use a separate code set from word writes. EM bank 3 gives 0x23, bank 16
            // gives 0xE0, and a null bank gives 0x0A. IR, DR and any other area have no bit code
            // here and throw.
            val memoryAreaCode: Byte = when (val memoryArea = address.area) {
                Area.CIO -> 0x30
                Area.WR -> 0x31
                Area.HR -> 0x32
                Area.AR -> 0x33
                Area.DM -> 0x02
                Area.TIM -> 0x09
                Area.CNT -> 0x09
                // EM banks 0-15 map to 0x20 + bank, higher banks to 0xE0 + (bank - 16)
                is Area.EM -> memoryArea.bank?.let { if (it <= 15u) (0x20u + it).toUByte() else (0xE0u + (it - 16u)).toUByte() }
                    ?.toByte()
                    ?: 0x0A
                else -> throw IllegalArgumentException("no bit code for $memoryArea area")
            }

            // Only CNT is shifted here, by 0x8000. IR and DR never reach this point, because the
            // area switch above throws for them.
            val memoryAreaAddress: UShort = if (address.area == Area.CNT) {
                (address.address + 0x8000u).toUShort()
            } else {
                address.address
            }

            // The bit index from the data type goes into the memory location as a third field,
            // narrowed to an unsigned byte.
            val bitPosition = boolDataType.index

            val memoryLocation = MemoryLocation(memoryAreaCode, memoryAreaAddress, bitPosition.toUByte())
            // The payload is one byte, 1 for true and 0 for false, and the count is fixed at 1, so
            // exactly one bit is written.
            val data = if (value) byteArrayOf(1) else byteArrayOf(0)

            val command = MemoryAreaWriteCommand(memoryLocation, 1u, data)

            return FinsWriteRequest(send, item, command, diagnosticsBus)
        }
    }
}
