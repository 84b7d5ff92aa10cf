/*
 * A serializable bean describing one simulated program entry: a time slice, a path, the source
 * expression text and a data type. The no-argument constructor gives zero, empty strings and
 * Double. The time slice can also be set from text.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class FlatProgramObject implements Serializable {

    private static long serialVersionUID = 1L;

    private long timeSlice;
    private String path;
    private String source;
    private BuiltinDataType dataType;

    public FlatProgramObject() {
        timeSlice = 0;
        path = "";
        source = "";
        // Double is the data type used when none is supplied.
        dataType = BuiltinDataType.Double;
    }

    public FlatProgramObject(long timeSlice, String path, String source, BuiltinDataType dataType) {
        this.timeSlice = timeSlice;
        this.path = path;
        this.source = source;
        this.dataType = dataType;
    }

    public long getTimeSlice() {
        return timeSlice;
    }

    public void setTimeSlice(String timeSlice) {
        // Long.parseLong throws NumberFormatException for text that is not a whole number, such as
        // "1.5" or an empty string.
        this.timeSlice = Long.parseLong(timeSlice);
    }

    public void setTimeSlice(long timeSlice) {
        this.timeSlice = timeSlice;
    }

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

    public BuiltinDataType getDataType() { return dataType; }

    public void setDataType(BuiltinDataType dataType) { this.dataType = dataType; }

    @Override
    public String toString() {
        return "FlatProgramObject{" +
                "timeSlice=" + timeSlice +
                ", path='" + path + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
