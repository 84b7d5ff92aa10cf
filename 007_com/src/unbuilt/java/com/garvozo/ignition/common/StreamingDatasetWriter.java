package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;

/**
 * Calls must follow the order initialize(), then any number of write() calls, then exactly one
 * finish() or finishWithError().
 */
public interface StreamingDatasetWriter {

    /**
     * Initialize the structure of the dataset to write. This must be called before data
     * can be written
     * @param columnNames Names of the columns
     * @param columnTypes Types of the columns
     * @param supportsQuality Set to true if the rows have quality attached to them
     * @param expectedRows An optional hint to tell the recipient how many rows to expect
     */
    void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows);

    /**
     * Writes a row to the Dataset.
     * @param data Values (of each column) in the row
     * @param quality Optional quality values. This can be null.
     * @throws IOException In case an IO exception occurs writing to the underlying dataset
     */
    void write(Object[] data, QualityCode[] quality) throws IOException;

    /**
     * Close the underlying streams and stop writing. Must be called for the reading side to know when to stop reading.
     */
    void finish();

    /**
     * Stops writing because of the given error.
     */
    void finishWithError(Exception e);
}
