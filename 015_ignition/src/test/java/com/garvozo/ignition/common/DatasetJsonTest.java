/*
 * Tests that a dataset survives a JSON round trip with its column types, dates and nulls, that an
 * array dataset can be built from a primitive array, and that a reader waiting on a streaming
 * dataset is released when the dataset is finished.
 */
package com.garvozo.ignition.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.ignition.common.util.DatasetBuilder;
import java.util.Date;
import org.junit.jupiter.api.Test;

class DatasetJsonTest {

    @Test
    void datasetRoundTripsThroughJson() throws Exception {
        Date when = new Date(1_700_000_000_000L);
        Dataset ds = DatasetBuilder.newBuilder()
            .colNames("name", "level", "ok", "at")
            .colTypes(String.class, Double.class, Boolean.class, Date.class)
            .addRow("Tank 1", 42.5, true, when)
            .addRow("Tank 2", null, false, when)
            .build();

        // Serializes to JSON text and parses that text back, so both directions are exercised in
        // one pass.
        String json = TypeUtilities.datasetToJSON(ds).toString();
        Dataset back = TypeUtilities.datasetFromJsonString(json);

        assertEquals(2, back.getRowCount());
        assertEquals(ds.getColumnNames(), back.getColumnNames());
        assertEquals(ds.getColumnTypes(), back.getColumnTypes());
        assertEquals("Tank 1", back.getValueAt(0, "name"));
        assertEquals(42.5, back.getValueAt(0, "level"));
        // Row 2 holds null in the Double column, and it must come back as null.
        assertEquals(null, back.getValueAt(1, "level"));
        assertEquals(false, back.getValueAt(1, "ok"));
        // The Date column must come back equal to the same millisecond instant.
        assertEquals(when, back.getValueAt(1, "at"));
    }

    @Test
    void arrayDatasetTakesPrimitiveArray() {
        Dataset ds = new ArrayDataset(new int[] {4, 7});
        assertEquals(2, ds.getRowCount());
        // Two ints give two rows in one column; row 1 holds 7, which equals the autoboxed Integer.
        assertEquals(7, ds.getValueAt(1, 0));
    }

    @Test
    void streamingDatasetReaderGetsNullWhenClosedWhileWaiting() throws Exception {
        StreamingDataset ds = new StreamingDataset(10_000, false);
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            // finish runs about 200 ms after the reader below has begun waiting for row 0, which
            // is never added.
            ds.finish();
        });
        writer.start();
        // Blocks until finish, then expects null because no row ever arrived.
        assertNull(ds.getValueAt(0, 0));
        writer.join();
    }
}
