package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

/**
 * readonly(value)
 * Emits the provided value with good quality; it cannot be written by clients.
 * Without exactly one argument the default value for the data type is used.
 */
public class ReadOnlyStaticValueSource extends QualifiedValueSource {

    /**
     * Quality is always GOOD and clients can never write the value, whatever its quality.
     */
    public static final String NAME = "readonly";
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
        return String.format("readonly(%s)", getValue().getValue().getValue());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws Exception {
                Object value;
                // Any argument count other than one falls back to the default value of the type.
                if (NUM_ARGS == args.length) {
                    value = coerceBuiltIn(args[0], type);
                } else {
                    value = defaultValue(type);
                }
                return new ReadOnlyStaticValueSource(value);
            }
        };
    }
}
