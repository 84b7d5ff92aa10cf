/*
 * Checks how a comma-separated list of port and link address pairs becomes CIP port segments, and
 * which lists parse to nothing.
 */
package com.garvozo.ignition.drivers.micro800.util;

import java.util.List;

import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionPathParserTest {

    @Test
    void portAddressPairsTakeDecimalOctalOrTextAddresses() {
        List<EPathSegment> path = ConnectionPathParser.parseUnsafe("1,300,2,8#17,3,plc-a");

        assertEquals(List.of(1, 2, 3), path.stream().map(s -> ((PortSegment) s).getPortId()).toList());
        assertArrayEquals(new byte[]{44}, ((PortSegment) path.get(0)).getLinkAddress());
        // 8#17 is octal: 1 × 8 + 7 = 15.
        assertArrayEquals(new byte[]{15}, ((PortSegment) path.get(1)).getLinkAddress());
        // A text address is kept as its string bytes.
        assertArrayEquals("plc-a".getBytes(), ((PortSegment) path.get(2)).getLinkAddress());

        // The trailing 2 has no address after it, so the whole path is rejected.
        assertTrue(ConnectionPathParser.parse("1,0,2").isEmpty());
        assertTrue(ConnectionPathParser.parse("x,0").isEmpty());
    }
}
