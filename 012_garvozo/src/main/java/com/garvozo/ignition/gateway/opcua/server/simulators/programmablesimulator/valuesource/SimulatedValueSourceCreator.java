/*
 * Abstract base for objects that build a SimulatedValueSource from the string arguments of one
 * simulator function and an OPC UA data type. Each subclass carries the function name it answers
 * to, and SimulatedValueSourceFactory keys it by that name in lower case. Subclasses implement
 * create and use the helpers here to turn argument text into values, arrays and flags.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Array;
import java.util.Date;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.jspecify.annotations.NonNull;

abstract class SimulatedValueSourceCreator {

    /**
     * String representation of the function name. Leave blank to denote the default.
     */
    private final String functionName;

    SimulatedValueSourceCreator(String functionName) {
        this.functionName = functionName;
    }

    String functionName() {
        return functionName;
    }

    /**
     * Parses one string into the Java value used for the given type. Signed and floating types go
     * through the standard parse methods, and unsigned types go through the Milo valueOf methods.
     * Bad numeric text throws NumberFormatException, which the factory's create catches and
     * records as an error. Other types are handed to TypeUtilities.coerce.
     */
    Object coerceBuiltIn(String value, OpcUaDataType type) {
        switch (type) {
            case DateTime:
                return new DateTime((Date) TypeUtilities.coerce(value, Date.class));
            case UInt16:
                return UShort.valueOf(value);
            case UInt32:
                return UInteger.valueOf(value);
            case UInt64:
                return ULong.valueOf(value);
            case Double:
                return Double.valueOf(value);
            case Float:
                return Float.valueOf(value);
            case Int16:
                return Short.parseShort(value);
            case Int32:
                return Integer.parseInt(value);
            case Int64:
                return Long.parseLong(value);
            default:
                var cls = type.getBackingClass();
                return TypeUtilities.coerce(value, cls);
        }
    }

    /**
     * Unsigned types are mapped to the Milo unsigned classes so array elements match what
     * coerceBuiltIn returns; for example, UInt32 with count 3 gives an empty UInteger[3].
     */
    Object[] coercedArray(OpcUaDataType type, int count) {
        Class<?> cls;
        switch (type) {
            case UInt16:
                cls = UShort.class;
                break;
            case UInt32:
                cls = UInteger.class;
                break;
            case UInt64:
                cls = ULong.class;
                break;
            default:
                cls = type.getBackingClass();
        }
        return (Object[]) Array.newInstance(cls, count);
    }

    /**
     * Reads an optional flag: with args ["0","10","5"] and index 3 it returns the default.
     * Boolean.parseBoolean treats anything other than "true", in any case, such as "1", as false.
     */
    boolean coerceRepeating(Object[] args, int index, boolean defaultValue) {
        if (index < args.length) {
            return Boolean.parseBoolean(args[index].toString());
        } else {
            return defaultValue;
        }
    }

    Object defaultValue(OpcUaDataType type) {
        return TypeUtilities.getInitValueForClass(type.getBackingClass());
    }

    /**
     * Any exception thrown here is caught by the factory, which records its message.
     */
    abstract SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws Exception;

}
