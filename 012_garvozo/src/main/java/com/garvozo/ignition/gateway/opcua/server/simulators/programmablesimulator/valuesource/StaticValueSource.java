/*
 * Holds one fixed value with GOOD status. The creator registered under the empty function name is
 * the factory's fallback both for text without parentheses and for unknown function names.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

public class StaticValueSource extends QualifiedValueSource {

    /**
     * Package-private; instances are created through {@link SimulatedValueSourceFactory}.
     */
    StaticValueSource(Object value) {
        super(value, StatusCode.GOOD);
    }

    @Override
    public String toString() {
        // Unwraps DataValue, then Variant, then the raw value; DateTime values are shown through
        // their Java Date text.
        var ret = getValue().getValue().getValue().toString();

        if (OpcUaDataType.DateTime.equals(getDataType())
                && getValue().getValue().getValue() instanceof DateTime d) {
            ret = d.getJavaDate().toString();
        }
        return ret;
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator("") {
            @Override
            SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type)
                    throws Exception {
                // args[0] is the whole raw input; when coercion yields null, the raw string itself
                // is kept.
                Object castValue = coerceBuiltIn(args[0], type);
                return new StaticValueSource(castValue != null ? castValue : args[0]);
            }
        };
    }
}
