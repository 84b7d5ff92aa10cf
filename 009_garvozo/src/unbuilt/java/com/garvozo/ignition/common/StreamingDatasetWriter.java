/*
 * Declares a dataset sink taking column setup, rows of values with qualities, and a normal or
 * error finish.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.IOException;

public interface StreamingDatasetWriter {

    void initialize(String[] names, Class<?>[] types, boolean hasQuality, int rowCount);

    void write(Object[] values, DataQuality[] dq) throws IOException;

    void finish();

    void finishWithError(Exception e);
}
