/*
 * Streams a dataset as one JSON object to the given JsonWriter. initialize opens the object,
 * writes the column list and the quality flag, and opens the data array. Each write appends one
 * row, and finish closes the array and the object, so calls must come in that order. IO errors in
 * initialize and finish go to the exception handler, while write throws them to its caller.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;
import java.util.Date;
import java.util.function.Consumer;

/**
 * A StreamingDatasetWriter that writes the dataset as JSON to a JsonWriter.
 */
public class StreamingDatasetJsonWriter implements StreamingDatasetWriter {

    private final JsonWriter writer;
    private final Consumer<Exception> exceptionHandler;

    /**
     * Set by initialize; when true, write puts a quality code after every value.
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

            // Only checked with assertions enabled; otherwise a shorter columnTypes array fails
            // inside the loop.
            assert columnNames.length == columnTypes.length;
            writer.name("columns");
            writer.beginArray();
            for (int i = 0; i < columnNames.length; i++) {
                writer.beginObject();
                writer.name("name");
                writer.value(columnNames[i]);
                writer.name("type");
                writer.value(columnTypes[i].getSimpleName());
                writer.endObject();
            }
            writer.endArray();
            
            writer.name("qualityIncluded");
            writer.value(supportsQuality);
            
            // Left open on purpose so rows can be appended; finish closes it.
            writer.name("data");
            writer.beginArray();
            
        } catch (IOException ex) {
            exceptionHandler.accept(ex);
        }
    }

    @Override
    public void write(Object[] data, QualityCode[] quality) throws IOException {
        // One flat array per row; with quality the codes follow their values, e.g. ["a", 5]
        // becomes ["a", codeA, 5, codeB].
        writer.beginArray();
        for (int i = 0; i < data.length; i++) {
            Object obj = data[i];
            if (obj == null) {
                writer.nullValue();
            } else if (obj instanceof String) {
                writer.value((String) obj);
            } else if (obj instanceof Number) {
                // Fractional number classes are written as doubles; all other Numbers go through
                // longValue.
                if (TypeUtilities.isFractional(obj.getClass())) {
                    writer.value(((Number) obj).doubleValue());
                } else {
                    writer.value(((Number) obj).longValue());
                }
            } else if (obj instanceof Boolean) {
                writer.value(((Boolean) obj));
            } else if (obj instanceof Date) {
                // Dates are written as epoch milliseconds.
                writer.value(((Date) obj).getTime());
            } else {
                // Unknown type. Convert to string
                writer.value(obj.toString());
            }
            
            if (supportsQuality) {
                // A non-null quality array needs at least data.length entries; a null array gives
                // every value Good_Unspecified.
                if (quality != null) {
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
            // {data:[
            writer.endArray();
            // {data:[ ]}
            writer.endObject();
        } catch (IOException ex) {
            exceptionHandler.accept(ex);
        }
    }

    @Override
    public void finishWithError(Exception e) {
        // Only reports the error; the open array and object are not closed.
        exceptionHandler.accept(e);
    }
}
