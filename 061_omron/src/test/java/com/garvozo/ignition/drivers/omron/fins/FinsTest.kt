/*
 * Exercises the FINS driver end to end: a read request over a real TCP socket against a scripted
 * loopback PLC, then address parsing and printing, byte encoding and decoding, tag XML import and
 * end-code decoding. The TCP test runs the PLC on its own thread, which records the request frame
 * it receives so the main thread can check the bytes after joining it. The other tests call the
 * parser, FinsByteUtil, TagXmlParser and ResponseCode directly and share only the parse helper.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser.ParseResult.ParseFailure
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser.ParseResult.ParseSuccess
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.parseFinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.toParseableString
import com.garvozo.ignition.drivers.omron.fins.requests.FinsReadRequest
import com.garvozo.ignition.drivers.omron.fins.util.FinsByteUtil
import com.garvozo.ignition.drivers.omron.fins.util.tags.Tag
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagXmlParser
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsBus
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.omron.fins.ErrorCodes
import com.garvozo.omron.fins.ResponseCode
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.tcp.FinsTcpClient
import io.netty.buffer.Unpooled
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.HashedWheelTimer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FinsTest {

    /**
     * Captures what the read request delivers, a value in read or a status in bad, so the
     * assertions can inspect it afterwards; readValueId throws because the request under test
     * never uses it.
     */
    private class Item(override val address: FinsAddress) : DeviceReadItem<FinsAddress, Any?> {
        var read: Any? = null
        var bad: StatusCode? = null
        override val readValueId get() = error("unused")
        override fun setValue(value: Any?) { read = value }
        override fun setError(error: StatusCode) { bad = error }
    }

    /**
     * The cast throws on a ParseFailure, so any address that should parse but does not fails the
     * test at this point.
     */
    private fun parse(address: String) = (address.parseFinsAddress() as ParseSuccess).address

    /** Reads DM words over FINS/TCP from a loopback PLC that assigns the client's node. */
    @Test
    fun `read request over FINS TCP`() {
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the test off the
        // network.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Written by the PLC thread and read only after join, so the assertions see the captured
        // frame.
        var frame = ByteArray(0)
        val plc = thread {
            server.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val out = DataOutputStream(s.getOutputStream())
                // The client first sends a five-word handshake request, which is checked word for
                // word.
                val hello = IntArray(5) { input.readInt() }
                assertArrayEquals(intArrayOf(0x46494E53, 12, 0, 0, 0), hello)
                // The reply assigns the client node 0x22 and reports server node 0x01, the values
                // later expected in the frame header.
                intArrayOf(0x46494E53, 16, 1, 0, 0x22, 0x01).forEach(out::writeInt)
                // The length field also counts the two words that follow it, so the FINS frame
                // itself is length minus 8 bytes.
                input.readInt(); val length = input.readInt(); input.readInt(); input.readInt()
                frame = ByteArray(length - 8).also(input::readFully)
                // The response echoes frame[9], the service ID, so the client can match it to its
                // request; it carries end code 0 and three data words 0x0001, 0x0002 and 0x0008.
                val answer = byteArrayOf(0xC0.toByte(), 0, 2, 0, 0x22, 0, 0, 0x01, 0, frame[9], 1, 1, 0, 0,
                    0x00, 0x01, 0x00, 0x02, 0x00, 0x08)
                intArrayOf(0x46494E53, 8 + answer.size, 2, 0).forEach(out::writeInt)
                out.write(answer)
                out.flush()
                // Blocks until the client disconnects, so the socket stays open while the response
                // is processed.
                input.read() // until the client closes
            }
        }
        val group = NioEventLoopGroup(1)
        val executor = Executors.newSingleThreadScheduledExecutor()
        val client = FinsTcpClient(
            FinsTcpClientConfig(
                server.inetAddress.hostAddress, server.localPort.toUShort(), null, Duration.ofSeconds(5),
                0u, 0u, 0u, 0u, 0u, 0u, executor, executor, group, HashedWheelTimer(),
            ),
            CoroutineScope(Dispatchers.IO),
        )
        val word = Item(parse("D<int32>100"))
        val bit = Item(parse("D102.3"))
        // A no-op bus, because this test does not check diagnostics.
        val request = FinsReadRequest(client::send, listOf(word, bit), object : CounterDiagnosticsBus {
            override fun send(event: com.garvozo.ignition.gateway.opcua.drivers.diagnostics.CounterDiagnosticsEvent) {}
        })
        try {
            runBlocking {
                request.execute(object : Request.ExecutionContext {
                    override val requestExecutor get() = error("unused")
                    override val queuedAtNanos = 0L
                    override val executedAtNanos = 0L
                })
                // Disconnecting closes the socket, which ends the PLC thread's blocking read.
                client.disconnect()
            }
            // The timeout keeps a stuck server thread from hanging the test.
            plc.join(5000)
        } finally {
            // Runs even when the request fails, so the event loop, executor and server socket are
            // always released.
            group.shutdownGracefully()
            executor.shutdown()
            server.close()
        }
        // header: ICF RSV GCT, destination net/node/unit (node from the handshake), source (assigned node 0x22)
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0, 2, 0, 0x01, 0, 0, 0x22, 0), frame.copyOfRange(0, 9))
        // MEMORY AREA READ of DM (0x82) word 100 bit 0, 3 words
        assertArrayEquals(byteArrayOf(1, 1, 0x82.toByte(), 0, 100, 0, 0, 3), frame.copyOfRange(10, frame.size))
        assertNull(word.bad)
        assertEquals(0x00020001, word.read) // 32-bit values: low word first
        // D102.3 tests bit 3 of the third word, 0x0008, which is set.
        assertEquals(1L, bit.read)
    }

    @Test
    fun `address rules`() {
        // T5 defaults to Bcd16 and IR2 to Int32 when no type is given.
        assertEquals(FinsDataType.Bcd16(), parse("T5").dataType)
        assertEquals(FinsDataType.Int32(), parse("IR2").dataType)
        // The bank is read as hex, so e0a gives 10 and E10 gives 16.
        assertEquals(FinsAddress.Area.EM(10u), parse("e0a<uint16>7").area)
        assertEquals(FinsAddress.Area.EM(16u), parse("E10<uint16>7").area)
        // one element of a 2x3 array is a scalar at its row-major offset
        parse("D<int16[2][3]>100[1][2]").let {
            assertInstanceOf(FinsDataType.Int16::class.java, it.dataType)
            // Element [1][2] of a 2x3 array is at 1 * 3 + 2 = 5 words past 100, which is 105.
            assertEquals(105, it.address.toInt())
        }
        // an int32 element starts where an array read puts it, two words per element
        assertEquals(104, parse("D<int32[4]>100[2]").address.toInt())
        // @HL puts the high word first, where the default takes the low word first
        assertEquals(0x01020304, FinsByteUtil.get(byteArrayOf(1, 2, 3, 4), 0, parse("D<int32@BE@HL>0").dataType))
        // Each of these must be rejected; the address text is passed as the message so a failure
        // names it.
        listOf("D5[2]", "D<bool>5", "T<int16>5", "IR<int16>0", "D<string10[2]>0", "D<string10>0.1", "D70000")
            .forEach { assertInstanceOf(ParseFailure::class.java, it.parseFinsAddress(), it) }
    }

    @Test
    fun `printed addresses parse back to the same address`() {
        assertEquals(FinsAddress.Area.EM(10u), parse(parse("E0A<uint16>7").toParseableString()).area)
        val array = parse(parse("D<int16[2][3]>100").toParseableString()) as FinsArrayAddress
        assertEquals(listOf(2u, 3u), array.dimensions.toList())
    }

    @Test
    fun `value encodings`() {
        // With default attributes the low word comes first, so bytes 3, 4, 1, 2 decode to
        // 0x01020304.
        assertEquals(0x01020304, FinsByteUtil.get(byteArrayOf(3, 4, 1, 2), 0, FinsDataType.Int32()))
        assertEquals(1234.toShort(), FinsByteUtil.get(byteArrayOf(0x12, 0x34), 0, FinsDataType.Bcd16()))
        // Decoding stops at the first zero byte, so the 0x43 after it is dropped.
        assertEquals("AB", FinsByteUtil.get(byteArrayOf(0x41, 0x42, 0, 0x43), 0, FinsDataType.String(4u)))
        // strings are written as whole words, zero padded or cut
        assertArrayEquals(byteArrayOf(0x41, 0x42, 0, 0, 0, 0), FinsByteUtil.getBytes("AB", FinsDataType.String(5u)))
        // A length of 4 is already even, so "ABCDEF" is cut to four bytes; the length of 5 above
        // rounds up to six bytes.
        assertArrayEquals("ABCD".toByteArray(), FinsByteUtil.getBytes("ABCDEF", FinsDataType.String(4u)))
    }

    @Test
    fun `xml tag file with LF line ends`() {
        val lf = "<DATA>\n<SYMBOL>\n Speed\tINT\tD100\t\tWork\tmotor\t\n Mode\tUINT\tD101\t\tWork\tmode\t\n</SYMBOL>\n</DATA>"
        // Both LF and CRLF versions of the same file must give the same tags.
        listOf(lf, lf.replace("\n", "\r\n")).forEach {
            // INT and UINT columns become Int16 and UInt16 addresses in the DM area.
            assertEquals(listOf("DM<Int16>100", "DM<UInt16>101"), TagXmlParser.parse(it.reader()).map(Tag::address))
        }
    }

    @Test
    fun `end codes`() {
        // the relay error flag and the PLC error flags are no part of the code
        val code = ResponseCode.decode(Unpooled.wrappedBuffer(byteArrayOf(0x91.toByte(), 0xC3.toByte())))
        // Masking off the flag bits turns 0x91 into main code 0x11 and 0xC3 into sub code 0x03.
        assertEquals(ResponseCode(0x11u, 0x03u), code)
        assertEquals("Parameter error" to "Address range error", ErrorCodes.lookup(code))
        // Codes with no table entry still yield readable text with the code in hex.
        assertEquals("Unknown main code 0x7E" to "Unknown sub code 0x01", ErrorCodes.lookup(ResponseCode(0x7Eu, 0x01u)))
    }
}
