package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

/**
 * A FINS command: its command code (MRC, SRC) and its parameters. The client puts the FINS
 * header in front; [decodeResponse] reads the response that answers it.
 */
abstract class FinsCommand(val mainRequestCode: UByte, val subRequestCode: UByte) {

    /** Writes the parameters that follow the command code. */
    abstract fun encodeParameters(buffer: ByteBuf)

    /** Builds the response from its end code and the bytes that follow it. */
    abstract fun decodeResponse(responseCode: ResponseCode, data: ByteBuf): FinsResponse

    /**
     * The command code goes straight after the header, MRC first, with the parameters right behind
     * it.
     */
    fun encode(buffer: ByteBuf) {
        buffer.writeByte(mainRequestCode.toInt())
        buffer.writeByte(subRequestCode.toInt())
        encodeParameters(buffer)
    }
}

/** A FINS response; [responseCode] tells whether the command completed. */
abstract class FinsResponse(val responseCode: ResponseCode)

/**
 * A FINS end code. [mainCode] and [subCode] are the code without its flag bits: the relay error
 * flag (bit 7 of the first byte) and the fatal and non-fatal PLC error flags (bits 7 and 6 of the
 * second byte), which only report the PLC's state.
 */
data class ResponseCode(val mainCode: UByte, val subCode: UByte) {

    companion object {
        fun decode(buffer: ByteBuf): ResponseCode {
            val main = buffer.readUnsignedByte().toInt()
            val sub = buffer.readUnsignedByte().toInt()
            // The flag bits are masked off, so the end code bytes 0x81 0x40 decode as main 0x01
            // and sub 0x00.
            return ResponseCode((main and 0x7F).toUByte(), (sub and 0x3F).toUByte())
        }
    }
}

/**
 * A word or bit in a memory area: the area code, the word address and, for bit access, the bit
 * (0-15) in that word.
 */
data class MemoryLocation(
    val areaCode: Byte,
    val wordAddress: UShort,
    val bitOffset: UByte = 0u,
) {
    /**
     * The location is four bytes: the area, the word address high byte first (e.g. word 100 is
     * 0x00 0x64), and then the bit.
     */
    fun encode(buffer: ByteBuf) {
        buffer.writeByte(areaCode.toInt())
        buffer.writeShort(wordAddress.toInt())
        buffer.writeByte(bitOffset.toInt())
    }
}

/** MEMORY AREA READ (0101): reads [numberOfItems] items from [location]. */
class MemoryAreaReadCommand(
    val location: MemoryLocation,
    val numberOfItems: UShort,
) : FinsCommand(0x01u, 0x01u) {

    override fun encodeParameters(buffer: ByteBuf) {
        location.encode(buffer)
        // The item count follows the 4-byte location as a 2-byte big-endian number.
        buffer.writeShort(numberOfItems.toInt())
    }

    override fun decodeResponse(responseCode: ResponseCode, data: ByteBuf): FinsResponse {
        // Every byte after the end code is kept raw. How the bytes are read as items is left to
        // the caller.
        val bytes = ByteArray(data.readableBytes())
        data.readBytes(bytes)
        return MemoryAreaReadResponse(responseCode, bytes)
    }
}

/** The answer to a [MemoryAreaReadCommand]: the items read, as the PLC sends them. */
class MemoryAreaReadResponse(responseCode: ResponseCode, val data: ByteArray) : FinsResponse(responseCode)

/** MEMORY AREA WRITE (0102): writes [itemCount] items, given as [data], from [location]. */
class MemoryAreaWriteCommand(
    val location: MemoryLocation,
    val itemCount: UShort,
    val data: ByteArray,
) : FinsCommand(0x01u, 0x02u) {

    override fun encodeParameters(buffer: ByteBuf) {
        location.encode(buffer)
        buffer.writeShort(itemCount.toInt())
        // The data bytes go out as given, right after the item count.
        buffer.writeBytes(data)
    }

    override fun decodeResponse(responseCode: ResponseCode, data: ByteBuf): FinsResponse =
        MemoryAreaWriteResponse(responseCode)
}

/** The answer to a [MemoryAreaWriteCommand]. */
class MemoryAreaWriteResponse(responseCode: ResponseCode) : FinsResponse(responseCode)
