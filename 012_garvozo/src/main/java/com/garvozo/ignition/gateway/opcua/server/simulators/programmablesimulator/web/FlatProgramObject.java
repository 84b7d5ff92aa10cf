/*
 * Serializable bean that carries one program entry: its time slice, path, source text and OPC UA
 * data type. Every field starts with a default, so a bean built by the no-argument constructor is
 * usable at once.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web;

import java.io.Serializable;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.jspecify.annotations.Nullable;

/**
 * Lightweight bean to transmit code being edited in a flat format.
 */
public class FlatProgramObject implements Serializable {

    private static long serialVersionUID = 1L;

    private long timeSlice = 0;

    private String path = "";

    private String source = "";

    /**
     * New entries default to Double.
     */
    private OpcUaDataType dataType = OpcUaDataType.Double;

    public FlatProgramObject() {
    }

    public FlatProgramObject(long timeSlice, String path, String source, OpcUaDataType dataType) {
        this.timeSlice = timeSlice;
        this.path = path;
        this.source = source;
        this.dataType = dataType;
    }

    public long getTimeSlice() {
        return timeSlice;
    }

    /**
     * Parses text such as "1000"; non-numeric or null input throws NumberFormatException and
     * leaves the old value.
     */
    public void setTimeSlice(String timeSlice) {
        this.timeSlice = Long.parseLong(timeSlice);
    }

    public void setTimeSlice(long timeSlice) {
        this.timeSlice = timeSlice;
    }

    /**
     * The field starts as an empty string, but the setter accepts null.
     */
    @Nullable
    public String getPath() {
        return path;
    }

    public void setPath(@Nullable String path) {
        this.path = path;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public OpcUaDataType getDataType() {
        return dataType;
    }

    public void setDataType(OpcUaDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * dataType is not included in this text.
     */
    @Override
    public String toString() {
        return "FlatProgramObject{" +
                "timeSlice=" + timeSlice +
                ", path='" + path + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
