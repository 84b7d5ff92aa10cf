/*
 * Checks absolute S7 addressing end to end without a PLC. First it checks which address strings
 * the parser accepts and what area, type, offset and dimensions it yields. Then read and write
 * items built from OPC UA node ids are grouped by ItemsToAglBatcher into RequestGroups. The read
 * test plays the PLC by copying bytes from in-memory images into each group's access buffer before
 * calling process. Every test then checks the value or status each item's future was completed
 * with.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.DataBlocksArea;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.drivers.siemens.address.SiemensDataType;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;

import de.deltalogic.accon.aglink4.AglDataRwByte;
import de.deltalogic.accon.aglink4.AglDataRwCounter;
import de.deltalogic.accon.aglink4.AglDataRwTimer;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbsoluteAccessTest {

    /**
     * Turns an empty parse result into an AssertionError that carries the address, so a failing
     * case names the string the parser rejected.
     */
    private static SiemensAddress parse(String address) {
        return SiemensAddressParser.parse(address).orElseThrow(() -> new AssertionError(address));
    }

    @Test
    void addressRules() {
        SiemensAddress word = parse("DB1.DBW4");
        assertEquals(new DataBlocksArea(1), word.getArea());
        assertInstanceOf(SiemensDataType.Word.class, word.getDataType());
        assertEquals(4, word.getOffset());
        // the older "DB1,W4" form names the same word
        SiemensAddress legacy = parse("DB1,W4");
        assertEquals(word.getArea(), legacy.getArea());
        assertEquals(word.getOffset(), legacy.getOffset());

        // The bit number after the byte offset is carried in the Bit data type, not in the offset.
        assertEquals(new SiemensDataType.Bit(3), parse("DB2.DBX8.3").getDataType());
        // EB and IB name the same S7 area, as do AW and QW on the next line.
        assertEquals(parse("IB0").getArea().getSiemensArea(), parse("EB0").getArea().getSiemensArea());
        assertEquals(parse("QW2").getArea().getSiemensArea(), parse("AW2").getArea().getSiemensArea());
        assertInstanceOf(SiemensDataType.Real.class, parse("MREAL10").getDataType());
        // counters are BCD words and timers durations, whatever type the address names
        assertInstanceOf(SiemensDataType.Word.class, parse("C5").getDataType());
        assertInstanceOf(SiemensDataType.DoubleWord.class, parse("T3").getDataType());
        // A bracket after STRING sets the maximum length; without one the length is 254.
        assertEquals(new SiemensDataType.String(20), parse("DB1.STRING10[20]").getDataType());
        assertEquals(new SiemensDataType.String(254), parse("DB1.STRING10").getDataType());

        // Dimensions stay as written, and the flat length is their product: 3 x 4 = 12 words.
        ArrayAddress array = (ArrayAddress) parse("DB1.DBW4[3,4]");
        assertArrayEquals(new int[]{3, 4}, array.getDimensions());
        assertEquals(12, array.getFlatLength());

        // Each string here must be rejected: a string length of 255, bit and DT arrays, a DB
        // without a number, an unknown area, a missing offset and an empty address.
        Stream.of("DB1.STRING10[255]", "DB1.DBX8.3[2]", "DB1.DT0[2]", "DB.DBW4", "X4", "DB1.DBW", "")
            .forEach(a -> assertTrue(SiemensAddressParser.parse(a).isEmpty(), a));
    }

    /** Items are batched into AGLink accesses, the "PLC" fills each access, the read processor decodes. */
    @Test
    void readThroughBatchedAccesses() {
        // Holds the bytes of DB1; the index is the DBB offset named in each address.
        byte[] db = new byte[32];
        // 0xFF 0xFE is big-endian 0xFFFE, which decodes to 65534 as a WORD and to -2 as an INT
        // (see the assertions below).
        put(db, 4, 0xFF, 0xFE);                                 // DBW4, DBI6
        put(db, 6, 0xFF, 0xFE);
        put(db, 8, 0x08);                                       // DBX8.3
        // DBW9 starts on an odd offset; its two elements decode as 0x0102 and 0x0304.
        put(db, 9, 0x01, 0x02, 0x03, 0x04);                     // DBW9[2]
        put(db, 13, 0x24, 0x03, 0x15, 0x10, 0x30, 0x45, 0x12, 0x36); // DT: 2024-03-15 10:30:45.123, Friday
        put(db, 21, 6, 5, 'H', 'e', 'l', 'l', 'o');             // STRING21[6]: max length, length, characters
        // The counter and timer images use two bytes per number, so C5 starts at byte 5 x 2 = 10
        // and T3 at byte 3 x 2 = 6. These match the start that fill is given below.
        byte[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34}; // C5 = 1234
        byte[] timers = {0, 0, 0, 0, 0, 0, 0x21, 0x23};                 // T3 = 123 x 1 s

        // The items sit in a HashMap, so the batcher gets them in no fixed order and must group
        // them the same way regardless.
        Map<String, SiemensReadItem> items = new HashMap<>();
        for (String a : List.of("DB1.DBW4", "DB1.DBI6", "DB1.DBX8.3", "DB1.DBW9[2]", "DB1.DT13", "DB1.STRING21[6]", "C5", "T3")) {
            items.put(a, SiemensReadItem.from(new ReadValueId(
                new NodeId(1, "[S7]" + a), AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE)));
        }
        List<RequestGroup<SiemensReadItem>> groups = ItemsToAglBatcher.batch(List.copyOf(items.values()), false);
        assertEquals(4, groups.size()); // the data block bytes, the string, counters, timers
        for (RequestGroup<SiemensReadItem> group : groups) {
            // A byte access is filled from DB1 at its own byte offset. A counter or timer access
            // is filled from its image at twice its start number.
            switch (group.getAglDataRw()) {
                case AglDataRwByte b -> fill(b.values.internalBuffer(), db, b.getByteOffset());
                case AglDataRwCounter c -> fill(c.values.internalBuffer(), counters, c.getStartNr() * 2);
                case AglDataRwTimer t -> fill(t.values.internalBuffer(), timers, t.getStartNr() * 2);
                default -> throw new AssertionError(group.getAglDataRw());
            }
            // Decodes the filled buffer into each item's future, so it must run after the buffer
            // is filled.
            group.process(LoggerEx.newBuilder().build("test"));
        }

        // The cast fails with ClassCastException if an item completed with anything other than
        // Success.
        Function<String, Object> value = a -> ((SiemensReadItem.ReadResult.Success) items.get(a).getFuture().join())
            .value().getValue();
        assertEquals(UShort.valueOf(65534), value.apply("DB1.DBW4"));
        assertEquals((short) -2, value.apply("DB1.DBI6"));
        assertEquals(true, value.apply("DB1.DBX8.3"));
        assertArrayEquals(new UShort[]{UShort.valueOf(0x0102), UShort.valueOf(0x0304)}, (Object[]) value.apply("DB1.DBW9[2]"));
        // The DT bytes carry no zone, so the expected instant is built in the system default zone.
        assertEquals(new DateTime(LocalDateTime.of(2024, 3, 15, 10, 30, 45, 123_000_000)
            .atZone(ZoneId.systemDefault()).toInstant()), value.apply("DB1.DT13"));
        assertEquals("Hello", value.apply("DB1.STRING21[6]"));
        assertEquals(UShort.valueOf(1234), value.apply("C5"));
        // 123 units of one second give 123000 as a UInteger (milliseconds).
        assertEquals(UInteger.valueOf(123_000), value.apply("T3"));
    }

    /** Write values go into the access buffers in S7 form; a value that cannot be written fails its item only. */
    @Test
    void writeIntoAccesses() {
        // This is the same local time as in the read test, so the DT8 bytes asserted below equal
        // the DT13 bytes there.
        DateTime dt = new DateTime(LocalDateTime.of(2024, 3, 15, 10, 30, 45, 123_000_000).atZone(ZoneId.systemDefault()).toInstant());
        DateTime tooEarly = new DateTime(LocalDateTime.of(1985, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
        Map<String, SiemensWriteItem> items = new HashMap<>();
        Map<String, Object> values = Map.of(
            "DB1.DBW4", UShort.valueOf(0x1234),
            "DB1.DBI6", new Short[]{(short) -2},   // a one-element array stands for its element
            "DB1.DT8", dt,
            "DB2.DBW0", 5,                          // an Integer is no WORD
            "DB2.DT2", tooEarly);                   // DATE_AND_TIME holds 1990..2089
        values.forEach((a, v) -> items.put(a, SiemensWriteItem.from(new WriteValue(
            new NodeId(1, "[S7]" + a), AttributeId.Value.uid(), null, new DataValue(new Variant(v))))));

        // Captures the buffer of the access that starts at byte 4. It covers DBW4, DBI6 and DT8: 2
        // + 2 + 8 = 12 bytes.
        byte[] db1 = null;
        for (RequestGroup<SiemensWriteItem> group : ItemsToAglBatcher.batch(List.copyOf(items.values()), false)) {
            group.process(LoggerEx.newBuilder().build("test"));
            // Every address written here is in a data block, so each group is expected to hold a
            // byte access.
            AglDataRwByte access = (AglDataRwByte) group.getAglDataRw();
            if (access.getByteOffset() == 4) db1 = access.values.internalBuffer().array();
        }
        // Shows 0x1234 big-endian, -2 as 0xFF 0xFE, and the date packed in the same BCD bytes as
        // the read image.
        assertArrayEquals(new byte[]{0x12, 0x34, (byte) 0xFF, (byte) 0xFE, 0x24, 0x03, 0x15, 0x10, 0x30, 0x45, 0x12, 0x36}, db1);
        assertNull(items.get("DB1.DT8").getFuture().getNow(null)); // success is set once the PLC took the write
        // The two failed items complete during process with their status codes, while DB1 is still
        // written.
        assertEquals(new StatusCode(StatusCodes.Bad_TypeMismatch), items.get("DB2.DBW0").getFuture().join());
        assertEquals(new StatusCode(StatusCodes.Bad_OutOfRange), items.get("DB2.DT2").getFuture().join());
    }

    /** A counter holds four BCD digits, so a scalar write above 9999 is out of range. */
    @Test
    void counterWriteAboveBcdRange() {
        // UShort 10000 is one more than the largest four-digit BCD value, 9999.
        SiemensWriteItem item = SiemensWriteItem.from(new WriteValue(
            new NodeId(1, "[S7]C5"), AttributeId.Value.uid(), null, new DataValue(new Variant(UShort.valueOf(10000)))));
        for (RequestGroup<SiemensWriteItem> group : ItemsToAglBatcher.batch(List.of(item), false)) {
            group.process(LoggerEx.newBuilder().build("test"));
        }
        // getNow(null) works because the failure is set during process, before any PLC exchange.
        assertEquals(new StatusCode(StatusCodes.Bad_OutOfRange), item.getFuture().getNow(null));
    }

    /**
     * Keeps the low 8 bits of each int, so a char such as 'H' and a value such as 0xFF both fit in
     * one byte.
     */
    private static void put(byte[] image, int offset, int... bytes) {
        for (int i = 0; i < bytes.length; i++) image[offset + i] = (byte) bytes[i];
    }

    /**
     * Copies capacity bytes from the image starting at start. It uses absolute puts, so the
     * buffer's position stays where it was. The image must hold at least start + capacity bytes.
     */
    private static void fill(ByteBuffer access, byte[] image, int start) {
        for (int i = 0; i < access.capacity(); i++) access.put(i, image[start + i]);
    }
}
