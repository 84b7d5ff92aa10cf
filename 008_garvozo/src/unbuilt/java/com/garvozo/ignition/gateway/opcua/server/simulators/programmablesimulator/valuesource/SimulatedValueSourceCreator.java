/*
 * Serves as the base for the per-source parsers: each value source supplies an anonymous subclass
 * named after its function. create turns already split string arguments, plus the row's OPC UA
 * type, into a SimulatedValueSource. The helper methods let those parsers coerce argument text to
 * the Java type each built-in type uses, read an optional repeat flag and get a type's default
 * value.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Array;
import java.util.Date;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

abstract class SimulatedValueSourceCreator {

    /**
     * The name this creator answers to, such as list or random, as passed by each source's creator
     * method.
     */
    private final String functionName;

    SimulatedValueSourceCreator(String functionName) {
        this.functionName = functionName;
    }


    String functionName() {
        return functionName;
    }

    /*
     * Converts a string argument into its "boxed" representation. As per the Builtin Type mappings.
     *
     */
    Object coerceBuiltIn(String value, BuiltinDataType type) {
        switch (type) {
            case DateTime: {
                // The text is first coerced to a java.util.Date and then wrapped in a Milo
                // DateTime.
                return new DateTime((Date) TypeUtilities.coerce(value, Date.class));
            }
            // Unsigned types are boxed as their own width types: UShort for UInt16, UInteger
            // for UInt32 and ULong for UInt64.
            case UInt16: {
                return UShort.valueOf(value);
            }
            case UInt32:
                return UInteger.valueOf(value);
            case UInt64:
                return ULong.valueOf(value);
            default: {
                // All other types coerce to Milo's backing class for the type.
                Class<?> backingClass = type.getBackingClass();
                return TypeUtilities.coerce(value, backingClass);
            }
        }
    }

    /**
     * Allocates an array using the same unsigned wrapper classes as coerceBuiltIn, and the backing
     * class otherwise; elements start as null.
     */
    Object[] coercedArray(BuiltinDataType type, int count) {
        Class<?> backingClass;
        switch (type) {
            case UInt16: {
                backingClass = UShort.class;
                break;
            }
            case UInt32: {
                backingClass = UInteger.class;
                break;
            }
            case UInt64: {
                backingClass = ULong.class;
                break;
            }
            default: {
                backingClass = type.getBackingClass();
                break;
            }
        }
        return (Object[]) Array.newInstance(backingClass, count);
    }

    boolean coerceRepeating(Object[] args, int index, boolean defaultValue) {
        // An index past the end means no flag was given, so args 0 and 10 with index 2 return the
        // default.
        if (index < args.length) {
            return (Boolean) TypeUtilities.coerceGeneric(args[index], boolean.class);
        } else {
            return defaultValue;
        }
    }

    Object defaultValue(BuiltinDataType type) {
        // Delegates to TypeUtilities with Milo's backing class for the type.
        return TypeUtilities.getInitValueForClass(type.getBackingClass());
    }

    /**
     * Implementations throw when the arguments cannot form a source, and the exception is left to
     * the caller.
     */
    abstract SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception;
}
