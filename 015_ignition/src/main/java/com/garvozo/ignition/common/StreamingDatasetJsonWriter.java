/*
 * Serializes a dataset to JSON through a JsonWriter in three phases that must run in order:
 * initialize opens the root object, writes a "columns" array of name/type objects and the
 * "qualityIncluded" flag, then opens the "data" array. Each write call appends one row as an inner
 * array, and finish closes the data array and the root object. The supportsQuality flag set by
 * initialize decides whether write puts a quality code after each value. IOExceptions in
 * initialize and finish go to the exception handler instead of propagating, while write throws
 * them to its caller.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;
import java.util.Date;
import java.util.function.Consumer;

/**
 * Can be used to write a JSON stream representing a dataset.
 */
public class StreamingDatasetJsonWriter implements StreamingDatasetWriter {
    private final JsonWriter writer;
    private final Consumer<Exception> exceptionHandler;
    /**
     * Stays false until initialize runs, so rows written before initialize carry no quality codes.
     */
    private boolean supportsQuality = false;

    public StreamingDatasetJsonWriter(JsonWriter writer, Consumer<Exception> exceptionHandler) {
        this.writer = writer;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
        this.supportsQuality = supportsQuality;

        try {
            writer.beginObject();
            // Only checked when assertions are enabled; otherwise more names than types fails in
            // the loop with an ArrayIndexOutOfBoundsException.
            assert columnNames.length == columnTypes.length;
            writer.name("columns");

            writer.beginArray();

            for (int i = 0; i < columnNames.length; i++) {
                writer.beginObject();
                writer.name("name");
                writer.value(columnNames[i]);

                writer.name("type");
                // Only the simple class name is written, for example "String" or "Integer", not
                // the package-qualified name.
                writer.value(columnTypes[i].getSimpleName());
                writer.endObject();
            }

            writer.endArray();

            writer.name("qualityIncluded");
            writer.value(supportsQuality);
            writer.name("data");
            // The data array is left open for the rows from write and is closed by finish.
            writer.beginArray();
        } catch (IOException ex) {
            exceptionHandler.accept(ex);
        }
    }

    @Override
    public void write(Object[] data, QualityCode[] quality) throws Exception {
        writer.beginArray();
        for (int i = 0; i < data.length; i++) {
            Object obj = data[i];

            if (obj == null) {
                writer.nullValue();
            } else if (obj instanceof String) {
                writer.value((String) obj);
            } else if (obj instanceof Number) {
                // A Float 1.5 is written as 1.5, while an Integer 5 goes through longValue and is
                // written as 5.
                if (TypeUtilities.isFractional(obj.getClass())) {
                    writer.value(((Number) obj).doubleValue());
                } else {
                    writer.value(((Number) obj).longValue());
                }
            } else if (obj instanceof Boolean) {
                writer.value((Boolean) obj);
            } else if (obj instanceof Date) {
                // Dates are written as epoch milliseconds, not as formatted text.
                writer.value(((Date) obj).getTime());
            } else {
                writer.value(obj.toString());
            }

            // The quality code sits right after its value in the same row array, so a two-column
            // row becomes [v0, q0, v1, q1].
            if (supportsQuality) {
                if (quality != null) {
                    // A non-null quality array needs at least data.length entries.
                    writer.value(quality[i].getCode());
                } else {
                    writer.value(QualityCode.Good_Unspecified.getCode());
                }
            }
        }
        writer.endArray();
    }

    @Override
    public void finish() {
        try {
            writer.endArray();
            writer.endObject();
        } catch (IOException ex) {
            exceptionHandler.accept(ex);
        }
    }

    @Override
    public void finishWithError(Exception e) {
        exceptionHandler.accept(e);
    }
}
