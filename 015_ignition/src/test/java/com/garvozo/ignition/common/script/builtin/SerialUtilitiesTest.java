/*
 * Checks that reading a line that has no terminator returns every byte, so "OK" keeps its final K.
 */
package com.garvozo.ignition.common.script.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SerialUtilitiesTest {

    @Test
    void lineEndingWithoutTerminatorKeepsItsLastByte() throws Exception {
        // the read times out before a terminator arrives
        var in = new ByteArrayInputStream("OK".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK", SerialUtilities.readLineFromInputStream(in, "UTF-8", false));
    }
}
