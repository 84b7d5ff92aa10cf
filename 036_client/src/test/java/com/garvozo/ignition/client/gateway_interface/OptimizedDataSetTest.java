/*
 * Builds an OptimizedDataSet whose two columns are held as primitive boolean and char arrays, and
 * checks that cells read back equal to the matching Boolean and Character values.
 */
package com.garvozo.ignition.client.gateway_interface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OptimizedDataSetTest {

    @Test
    void booleanAndCharCellsAreReadBack() {
        OptimizedDataSet ds = new OptimizedDataSet(
            List.of("enabled", "grade"),
            List.of(boolean.class, char.class),
            new Object[]{new boolean[]{true, false}, new char[]{'A', 'B'}});

        assertEquals(true, ds.getValueAt(0, 0));
        assertEquals('B', ds.getValueAt(1, 1));
    }
}
