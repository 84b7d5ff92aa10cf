/*
 * Holds a constant GOOD value that refuses writes, reusing QualifiedValueSource's storage and time
 * re-stamping but overriding writability to false. Its creator coerces a single argument to the
 * row's type, or falls back to the type's default value.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Simulates static value that is not writable
 */
public class ReadOnlyStaticValueSource extends QualifiedValueSource {

    public static final String NAME = "readonly";

    /**
     * Hides the parent's NUM_ARGS of two.
     */
    private static final int NUM_ARGS = 1;

    public ReadOnlyStaticValueSource(Object value) {
        super(value, StatusCode.GOOD);
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("readonly(%s)", getValue().getValue().getValue().toString());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                Object value;
                if (NUM_ARGS == args.length) {
                    value = coerceBuiltIn(args[0], type);
                } else {
                    // Zero arguments, or more than one, give the default value for the type rather
                    // than an error.
                    value = defaultValue(type);
                }
                return new ReadOnlyStaticValueSource(value);
            }
        };
    }
}
