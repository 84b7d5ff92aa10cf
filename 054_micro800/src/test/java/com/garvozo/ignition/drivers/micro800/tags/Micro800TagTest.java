/*
 * Builds a two-dimensional DINT tag from a declared range string and checks how it expands into
 * element children and what CIP path an element gets.
 */
package com.garvozo.ignition.drivers.micro800.tags;

import java.util.List;

import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class Micro800TagTest {

    @Test
    void arrayElementsFollowTheDeclaredRangesRowMajor() throws Exception {
        Micro800Dimension dimension = Micro800Dimension.parse("[1..2,0..1]");
        Micro800Tag tag = new Micro800Tag(Micro800AddressParser.parseStaticAddress("Grid"),
            CipDataType.DINT, dimension, 0, AccessLevel.READ_WRITE);

        // Each range counts both of its ends: (2 - 1 + 1) × (1 - 0 + 1) = 4.
        assertEquals(4, dimension.getElementCount());
        // The last index changes fastest, and indexes start at each range's lower bound rather
        // than at zero.
        assertEquals(List.of("Grid[1,0]", "Grid[1,1]", "Grid[2,0]", "Grid[2,1]"),
            tag.getChildren().stream().map(Micro800Tag::getAddress).toList());
        // Anything that is not one to three start..end ranges is a scalar.
        assertEquals(Micro800Dimension.SCALAR, Micro800Dimension.parse("[0..1,0..1,0..1,0..1]"));

        // An element is addressed by its symbol and then one member id per index.
        EPathSegment[] path = tag.getChildren().get(3).getTagPath().getSegments();
        assertEquals(3, path.length);
        assertInstanceOf(DataSegment.AnsiDataSegment.class, path[0]);
        // For Grid[2,1] the member ids are the declared indexes 2 and 1, not offsets from the
        // range starts, which would be 1 and 1.
        assertEquals(List.of(2, 1), List.of(((LogicalSegment<?>) path[1]).getValue(), ((LogicalSegment<?>) path[2]).getValue()));
    }
}
