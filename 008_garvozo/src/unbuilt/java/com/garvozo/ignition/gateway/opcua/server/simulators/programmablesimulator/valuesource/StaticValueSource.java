/*
 * Holds one fixed value with good status. It is the creator registered under the empty name, so it
 * handles any text that names no known function. Its text form prints the raw stored value, or the
 * Java date when the type is DateTime.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Fixed value with good quality; also the default when no function name is given.
 */
public class StaticValueSource extends QualifiedValueSource {

    StaticValueSource(Object value) {
        super(value, StatusCode.GOOD);
    }

    @Override
    public String toString() {
        // Unwraps down to the raw stored object, which must not be null for toString to succeed.
        String ret = getValue().getValue().getValue().toString();
        if (BuiltinDataType.DateTime.equals(getDataType()) &&
                (getValue().getValue().getValue() instanceof DateTime)) {
            ret = ((DateTime) getValue().getValue().getValue()).getJavaDate().toString();
        }
        return ret;
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator("") {
            @Override
            SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception  {
                // Only the first argument is used, so for "(0,10)" the value comes from "0". When
                // coercion yields null, the raw string is stored.
                Object castValue = coerceBuiltIn(args[0], type);

                return new StaticValueSource(castValue != null ? castValue : args[0]);
            }
        };
    }
}
