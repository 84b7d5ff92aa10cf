/*
 * Tests for the Mitsubishi driver: address parsing rules that vary by PLC series, array element
 * offsets, unpacking of batch bit reads, CSV tag import, and a 3E-frame batch read against a local
 * socket served by a thread that plays the PLC. That thread answers each request with a canned
 * reply and records the raw request bytes. The test compares those bytes after the client
 * disconnects.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddressParser;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddressParser.ParseException;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiDataType;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.FrameRequestException;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Melsec3EClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClientConfig;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.HeadDevice;
import com.garvozo.ignition.drivers.mitsubishi.util.MitsubishiByteUtil;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.Tag;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MelsecTest {

    private static final HexFormat HEX = HexFormat.of();

    @Test
    void addressRules() throws Exception {
        // X/Y count in octal on FX-type series and in hex on Q; link devices always count in hex
        assertEquals(15, MitsubishiAddressParser.parse("X17", MelsecSeries.F).getOffset());
        // The same digits give 15 on F (octal 1*8+7) but 23 on Q (hex).
        assertEquals(0x17, MitsubishiAddressParser.parse("X17", MelsecSeries.Q).getOffset());
        // W counts in hex even on F, so W1F is offset 31.
        assertEquals(0x1F, MitsubishiAddressParser.parse("W1F", MelsecSeries.F).getOffset());
        assertInstanceOf(MitsubishiDataType.Bool.class, MitsubishiAddressParser.parse("M5", MelsecSeries.Q).getDataType());

        // FX counters 200..255 are 32-bit
        MitsubishiAddress cn = MitsubishiAddressParser.parse("CN200", MelsecSeries.F);
        assertEquals(Device.CN_DWORD, cn.getDevice());
        assertInstanceOf(MitsubishiDataType.Int32.class, cn.getDataType());
        // 199 is just below the 32-bit range, so it stays on the 16-bit counter device.
        assertEquals(Device.CN, MitsubishiAddressParser.parse("CN199", MelsecSeries.F).getDevice());

        // one element of a 2x3 array is a scalar at its row-major offset
        MitsubishiAddress element = MitsubishiAddressParser.parse("D<int16[2,3]>100[1][2]", MelsecSeries.Q);
        assertInstanceOf(MitsubishiAddress.Scalar.class, element);
        // Row-major with 3 columns: 100 + 1*3 + 2 = 105.
        assertEquals(105, element.getOffset());

        // Each address must fail on Q; passing a as the message names the one that parsed.
        Stream.of("D1F", "D100[1]", "X<int16@BE>0", "D<int16[2,3]>100[1]", "D<string10[2]>0", "D16777216", "Q5")
            .forEach(a -> assertThrows(ParseException.class, () -> MitsubishiAddressParser.parse(a, MelsecSeries.Q), a));
    }

    @Test
    void elementOfMultiWordArray() throws Exception {
        // an int32 array on a word device takes two words per element, so element 2 starts at D104
        assertEquals(104, MitsubishiAddressParser.parse("D<int32[4]>100[2]", MelsecSeries.Q).getOffset());
    }

    @Test
    void twoDimensionalBatchBitArray() {
        // points 0..3 packed two per byte, high nibble first: 1 0 0 1
        Object value = MitsubishiByteUtil.readBatchBitArray(new byte[] {0x10, 0x01}, new int[] {2, 2}, 0);
        // Byte 0x10 gives points 0 and 1 as true and false, and byte 0x01 gives points 2 and 3 as
        // false and true; dims [2,2] fill them row by row.
        assertArrayEquals(new boolean[][] {{true, false}, {false, true}}, (boolean[][]) value);
    }

    /** Batch word read of D100..D102 over a 3E frame from a loopback PLC, then a read the PLC refuses. */
    @Test
    void batchReadOver3EFrame() throws Exception {
        // The PLC thread writes this and the test thread reads it, so it is held atomically.
        AtomicReference<String> requests = new AtomicReference<>("");
        // Port 0 takes any free port; the socket listens on loopback only with a backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread plc = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // There is one canned answer per request, so the thread serves exactly two
                    // requests in order.
                    for (String answer : List.of("d00000ffff0300080000003412" + "0200ffff",
                                                 "d00000ffff03000b0051c0" + "00ffff0300" + "01040000")) {
                        byte[] header = new byte[9];
                        in.readFully(header);
                        // The request length is little-endian in header bytes 7 and 8. Bytes 0c 00
                        // give 12 more bytes to read.
                        byte[] rest = new byte[(header[7] & 0xFF) | (header[8] & 0xFF) << 8];
                        in.readFully(rest);
                        requests.updateAndGet(r -> r + HEX.formatHex(header) + HEX.formatHex(rest) + ";");
                        out.write(HEX.parseHex(answer));
                        out.flush();
                    }
                    // Blocks until the client closes, so the connection stays open for the whole
                    // test.
                    in.read();
                } catch (Exception ignored) {
                }
            });
            plc.start();

            // The network, PC and I/O numbers set here reappear in the route of the expected
            // request.
            Melsec3EClient client = new Melsec3EClient(MelsecClientConfig.newConfig(b -> b
                .setHostname(server.getInetAddress().getHostAddress()).setPort(server.getLocalPort()).setSeries(MelsecSeries.Q)
                .setNetworkNumber((short) 0).setPcNumber((short) 0xFF).setDestinationIoModuleNumber(0x3FF)
                .setRequestTimeout(4000)));
            try {
                client.connect().get();
                MitsubishiAddress d100 = MitsubishiAddressParser.parse("D100", MelsecSeries.Q);
                // The three words must be the last six data bytes of the first answer.
                ByteBuf data = client.batchReadWordsAsync(new HeadDevice(d100.getOffset(), d100.getDevice()), 3).get();
                assertEquals("34120200ffff", ByteBufUtil.hexDump(data));
                // The returned ByteBuf is reference-counted, so the test frees it.
                data.release();

                // join wraps the failed future in CompletionException; the second answer carries a
                // non-zero end code.
                CompletionException refused = assertThrows(CompletionException.class,
                    () -> client.batchReadWordsAsync(new HeadDevice(100, Device.D), 3).join());
                FrameRequestException cause = assertInstanceOf(FrameRequestException.class, refused.getCause());
                assertEquals(0xC051, cause.getEndCode());
            } finally {
                // Runs in finally so the thread's blocking read returns even after a failed
                // assertion.
                client.disconnect().get();
            }
            // 50 00, route (network 0, PC FF, I/O 03FF, station 0), length 12, timer 16 x 250 ms,
            // batch read 0401 words (0000), D (A8) 100, 3 points
            String read = "500000ffff03000c001000" + "01040000" + "640000a8" + "0300;";
            // Both requests are identical, which shows that the parsed D100 gives the same head
            // device as the literal (100, D).
            assertEquals(read + read, requests.get());
        }
    }

    @Test
    void tagCsv() throws Exception {
        // The # line is skipped and fields are trimmed. The quoted description keeps its comma,
        // and the second row has no third field.
        List<Tag> tags = TagCsvParser.parse(new StringReader("""
            # path, address, description
            Line1/Speed , D<float>100 , "motor speed, rpm"
            Line1/Run,M5
            """));
        assertEquals(2, tags.size());
        assertEquals("Line1/Speed", tags.get(0).getPath());
        assertEquals("D<float>100", tags.get(0).getAddress());
        assertEquals(Optional.of("motor speed, rpm"), tags.get(0).getDescription());
        // A row with no description gives an empty Optional, not an empty string.
        assertEquals(Optional.empty(), tags.get(1).getDescription());
    }
}
