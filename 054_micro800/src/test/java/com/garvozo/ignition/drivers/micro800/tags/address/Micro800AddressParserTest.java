/*
 * Checks how static addresses split into components and which forms are refused, and how a dynamic
 * address separates its base from a bit number.
 */
package com.garvozo.ignition.drivers.micro800.tags.address;

import java.util.List;

import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent.IndexComponent;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser.ParseException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Micro800AddressParserTest {

    @Test
    void staticAddressSplitsIntoNamesAndIndexes() throws Exception {
        Micro800Address address = Micro800AddressParser.parseStaticAddress("Line_1.Motors[2,0].Speed");

        // An index group stays one component holding its bracket text, between the names around
        // it.
        assertEquals(List.of("Line_1", "Motors", "[2,0]", "Speed"),
            address.getComponents().stream().map(Micro800AddressComponent::getValue).toList());
        assertArrayEquals(new int[]{2, 0}, ((IndexComponent) address.getComponents().get(2)).getIndices());

        // Refused: an empty address, a trailing underscore, a leading digit, a leading or trailing
        // dot, range syntax in an index, four indexes and a numeric member name.
        for (String bad : List.of("", "Tag_", "1Tag", ".Tag", "Tag.", "Tag[1..2]", "Tag[1,2,3,4]", "Tag.3")) {
            assertThrows(ParseException.class, () -> Micro800AddressParser.parseStaticAddress(bad), bad);
        }
    }

    @Test
    void dynamicAddressTakesTheBitAfterTheLastDot() throws Exception {
        Micro800DynamicAddress address = Micro800AddressParser.parseDynamicAddress("Status.Words[3].15");

        // The base keeps everything before the last dot, index included.
        assertEquals("Status.Words[3]", address.getBaseAddress());
        assertEquals(15, address.getBitIndex());
        assertThrows(ParseException.class, () -> Micro800AddressParser.parseDynamicAddress("Status.Words[3]"));
    }
}
