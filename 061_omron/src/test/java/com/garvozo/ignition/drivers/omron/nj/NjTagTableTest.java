package com.garvozo.ignition.drivers.omron.nj;

import com.garvozo.ignition.drivers.omron.nj.cip.ReadTagService;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjElementRange;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagMap;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagRecord;
import com.garvozo.ignition.drivers.omron.nj.util.TsvUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NjTagTableTest {

    // HOST, NAME, DATATYPE, ADDRESS, COMMENT, TAGLINK, RW, POU; "Prog" is a tag first, then a folder
    private static final String TABLE = """
        \tProg\tBOOL\t\t\tTRUE\tRW\t
        \tProg.Arr\tINT[2..5]\t\t\tTRUE\tRW\t
        \tProg.Name\tSTRING(8)[3]\t\t\tTRUE\tR\t
        """;

    /** A tag table as the driver keeps it: tags, their types, shapes, access and CIP request paths. */
    @Test
    void tagTableToCipRequest() {
        // Each tab-separated line becomes one record; the leading empty field is HOST.
        List<NjTagRecord> records = TsvUtil.read(new StringReader(TABLE));
        NjTagMap map = new NjTagMap(records);

        // A name that prefixes other tags is a folder, and get returns empty for it even though
        // its own row declares a BOOL.
        assertTrue(map.isFolder("Prog"));
        assertTrue(map.get("Prog").isEmpty());

        NjTag arr = map.get("Prog.Arr").orElseThrow();
        assertEquals(0xC3, arr.getTagType()); // INT
        // INT[2..5] keeps its bounds: four elements, starting at index 2.
        assertEquals(List.of(new NjElementRange(2, 5)), arr.getDimensions().getElements());
        // RW maps to read and write; the R on Prog.Name maps to read only.
        assertEquals(EnumSet.of(AccessLevel.CurrentRead, AccessLevel.CurrentWrite), arr.getAccessLevel());

        NjTag name = map.get("Prog.Name").orElseThrow();
        assertEquals(8, name.getDimensions().getNumCharacters());
        assertEquals(List.of(new NjElementRange(3)), name.getDimensions().getElements());
        assertEquals(EnumSet.of(AccessLevel.CurrentRead), name.getAccessLevel());

        // Read Tag (0x4C), path of 6 words: one ANSI symbol segment per name, padded to a word; 1 element
        ByteBuf buffer = Unpooled.buffer();
        new ReadTagService(arr.getTagPath(), 1).encodeRequest(buffer);
        // Prog.Arr gives two symbol segments, one for each dotted part of the name.
        assertEquals("4c06" + "910450726f67" + "910341727200" + "0100", ByteBufUtil.hexDump(buffer));

        // element Prog.Arr[4] of an array indexed 2..5 is the third value read
        List<Integer> indices = NjDriver.parseIndices("Prog.Arr[4]");
        // Index 4 in the range 2..5 is 4 - 2 = 2.
        assertEquals(2, ArrayUtil.getFlattenedIndex(arr.getDimensions().getElements(), indices));
        // Only the indices of the last bracketed name are returned.
        assertEquals(List.of(2, 3), NjDriver.parseIndices("A[1].B[2][3]"));

        // the table is written back in the form it was read
        StringWriter out = new StringWriter();
        TsvUtil.writeWithoutHeader(out, records);
        // The round trip must keep empty fields and trailing tabs, so the output equals the text
        // block exactly.
        assertEquals(TABLE, out.toString());
    }
}
