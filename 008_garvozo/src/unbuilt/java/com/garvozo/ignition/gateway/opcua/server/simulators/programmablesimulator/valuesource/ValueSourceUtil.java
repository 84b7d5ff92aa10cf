/*
 * Supplies a default value, as text, for each listed built-in type.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Calendar;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class ValueSourceUtil {
    private ValueSourceUtil() {
    }

    public static String getDefaultValue(BuiltinDataType type) {
        switch (type) {
            case UInt16:
                return "0";
            case UInt32:
                return "0";
            case UInt64:
                return "0";
            case Int16:
                return "0";
            case Int32:
                return "0";
            case Int64:
                return "0";
            case Boolean:
                // Boolean uses the numeric text "0" rather than "false".
                return "0";
            case String:
                return "";
            case Double:
                return "0.0";
            case Float:
                return "0.0";
            case DateTime:
                // Evaluated on each call, so the default is the current time at that moment.
                return Calendar.getInstance().getTime().toString();
        }

        // Any type not listed above, for example Byte, gets "-1".
        return "-1";
    }
}
