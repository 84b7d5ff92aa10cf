/*
 * Holds one fixed value and quality. Each generateValue call republishes the same variant and
 * status code with the current time as its timestamp. Only a good quality makes the node writable.
 * The creator needs exactly two arguments: it coerces the first to the requested data type and
 * maps the second to a status code.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * qv(value, quality)
 * Emits the provided value and status code quality.
 */
public class QualifiedValueSource implements SimulatedValueSource {
    static final String NAME = "qv";
    static final int NUM_ARGS = 2;

    /**
     * Defaults to String. The creator uses its type argument only to coerce the value and does not
     * store it here, so this stays String unless setDataType is called.
     */
    private OpcUaDataType dataType = OpcUaDataType.String;

    private DataValue value;


    public QualifiedValueSource() {

    }

    public QualifiedValueSource(Object value, StatusCode statusCode) {
        setValue(new DataValue(new Variant(value), statusCode));
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        // Builds a new DataValue that keeps the value and status but has a fresh timestamp. It
        // reads the stored value, so a value must already have been set through the two-argument
        // constructor or setValue.
        this.setValue(new DataValue(value.getValue(), value.getStatusCode(), DateTime.now()));
    }

    @Override
    public DataValue getValue() {
        return value;
    }

    @Override
    public void setValue(DataValue value) {
        this.value = value;
    }

    @Override
    public boolean isWritable() {
        return getValue().getStatusCode().isGood();
    }

    @Override
    public String toString() {
        // Any status that is neither good nor bad prints as uncertain, the same grouping the
        // creator uses when parsing.
        String badOrUncertain = getValue().getStatusCode().isBad() ? "bad" : "uncertain";
        String quality = getValue().getStatusCode().isGood() ? "good" : badOrUncertain;
        return String.format("qv(%s, %s)", getValue().getValue().getValue(), quality);
    }

    @Override
    public OpcUaDataType getDataType() {
        return dataType;
    }

    @Override
    public void setDataType(OpcUaDataType dataType) {
        this.dataType = dataType;
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws Exception {
                if (NUM_ARGS == args.length) {
                    Object val = coerceBuiltIn(args[0], type);

                    String codeString = args[1];
                    StatusCode statusCode = StatusCode.UNCERTAIN;
                    // The quality text is matched without regard to case. Any other text,
                    // including a misspelling, gives UNCERTAIN instead of an error.
                    if ("good".equalsIgnoreCase(codeString)) {
                        statusCode = StatusCode.GOOD;
                    } else if ("bad".equalsIgnoreCase(codeString)) {
                        statusCode = StatusCode.BAD;
                    }

                    return new QualifiedValueSource(val, statusCode);
                } else {
                    throw new IllegalArgumentException(String.format("QualifiedValueSource requires %d arguments", NUM_ARGS));
                }
            }
        };
    }
}
