/*
 * Maps each OPC UA data type to default value text. The DateTime entry is the current time at the
 * moment of the call, so it differs on every call. Types that are not listed give "-1".
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Calendar;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class ValueSourceUtil {

    private ValueSourceUtil() {}

    public static String getDefaultValue(OpcUaDataType type) {
        return switch (type) {
            case Boolean -> "0";
            case String -> "";
            case DateTime -> Calendar.getInstance().getTime().toString();
            case Float, Double -> "0.0";
            case Int16, Int32, Int64, UInt16, UInt32, UInt64 -> "0";
            default -> "-1";
        };
    }
}
