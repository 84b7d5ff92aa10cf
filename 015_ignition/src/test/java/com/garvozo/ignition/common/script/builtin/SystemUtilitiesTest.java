/*
 * Checks that decoding a JSON string literal strips the outer quotes and turns each \" into ",
 * giving Tank "A".
 */
package com.garvozo.ignition.common.script.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SystemUtilitiesTest {

    @Test
    void jsonDecodeOfAStringDropsQuotesAndEscapes() throws Exception {
        assertEquals("Tank \"A\"", SystemUtilities.jsonDecode("\"Tank \\\"A\\\"\"").toString());
    }
}
