/*
 * Holds one constant value with a fixed OPC UA status code, storing its own value and data type
 * instead of using the changing-source base class. Each generateValue call only re-stamps the
 * stored value and status with the current time. Writability follows the status, so only GOOD
 * values accept writes. The creator builds an instance from exactly two arguments: the value text
 * and a quality word.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Value source that produces constant values with a given quality
 */
public class QualifiedValueSource implements SimulatedValueSource {

    static final String NAME = "qv";

    static final int NUM_ARGS = 2;

    /**
     * Defaults to String until setDataType is called.
     */
    private BuiltinDataType dataType = BuiltinDataType.String;
    /**
     * Null after the no-argument constructor; the two-argument constructor fills it.
     */
    private DataValue value;

    public QualifiedValueSource() {
    }

    public QualifiedValueSource(Object value, StatusCode statusCode) {
        this.setValue(new DataValue(new Variant(value), statusCode));
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceRateMillis) {
        // Keeps the stored variant and status but replaces the DataValue so its timestamp is the
        // current time.
        this.setValue(new DataValue(value.getValue(), value.getStatusCode(), DateTime.now()));
    }

    @Override
    public DataValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(DataValue dataValue) {
        this.value = dataValue;
    }

    @Override
    public boolean isWritable() {
        // Qualified Values are only writable if they have good quality
        return getValue().getStatusCode().isGood();
    }

    @Override
    public String toString() {
        // Any status that is neither good nor bad is labelled uncertain; a GOOD value 5 prints as
        // qv(5, good).
        String badOrUncertain = getValue().getStatusCode().isBad() ? "bad" : "uncertain";
        String quality = getValue().getStatusCode().isGood() ? "good" : badOrUncertain;
        return String.format("qv(%s, %s)", getValue().getValue().getValue(), quality);
    }

    @Override
    public BuiltinDataType getDataType() {
        return this.dataType;
    }

    @Override
    public void setDataType(BuiltinDataType builtinDataType) {
        this.dataType = builtinDataType;
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                if (NUM_ARGS == args.length) {
                    // Example: args 5 and Good with Int32 give the value 5 with GOOD status.
                    Object val = coerceBuiltIn(args[0], type);
                    String codeString = args[1];
                    // Quality words are matched ignoring case; any other word, such as unknown,
                    // leaves UNCERTAIN.
                    StatusCode statusCode = StatusCode.UNCERTAIN;
                    if ("good".equalsIgnoreCase(codeString)) {
                         statusCode = StatusCode.GOOD;
                    } else if ("bad".equalsIgnoreCase(codeString)) {
                        statusCode = StatusCode.BAD;
                    }
                    return new QualifiedValueSource(val, statusCode);
                }
                // Any argument count other than two is rejected.
                throw new IllegalArgumentException(String.format("QualifiedValueSource requires %d arguments", NUM_ARGS));
            }
        };
    }
}
