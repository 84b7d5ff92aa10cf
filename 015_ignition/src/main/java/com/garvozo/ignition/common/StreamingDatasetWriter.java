package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

/**
 * A generic abstraction for writing dataset rows as they arrive, without needing to cache them all in memory.
 */
public interface StreamingDatasetWriter {

    /**
     * Called once before any row; expectedRows is a hint and may be ignored by an implementation.
     */
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows);

    /**
     *
     * @param data An array of values. Can be null, which generally just represents a SQL null.
     * Otherwise this should generally be either a String or a Number. The Number may be a Float, Double, Long,
     * Integer, Short, or Byte. If there are other Calendar/Date types then they should still use the Date type.
     */
    public void write(Object[] data, QualityCode[] quality) throws Exception;

    /**
     * Signals that no more rows follow; finishWithError is the alternative ending when a failure
     * interrupts the rows.
     */
    public void finish();

    public void finishWithError(Exception e);
}
