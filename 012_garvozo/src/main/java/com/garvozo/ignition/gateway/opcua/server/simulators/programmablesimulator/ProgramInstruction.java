/*
 * Pairs a step and tag path with the value source that produces its values, and serves the value
 * that clients read.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;

import io.netty.handler.logging.LogLevel;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

/**
 * A tag path of the program with its step and the value source that generates its values. A value written by a
 * user takes precedence over the generated value until it is removed.
 */
public class ProgramInstruction {
    private Long step;
    private String tagPath;
    private SimulatedValueSource valueSource;
    /**
     * Cleared by allowUpdate; while it is set, a non-repeating source is not asked for a new
     * value.
     */
    private boolean updatedOnce = false;

    private DataValue userValue = null;

    public ProgramInstruction(Long step, String tagPath, @NonNull SimulatedValueSource valueSource) {
        this.step = step;
        this.tagPath = tagPath;
        this.valueSource = valueSource;
    }

    public String getTagPath() {
        return tagPath;
    }

    /**
     * A non-repeating source generates once per allowUpdate; a repeating source generates on every
     * call. For example, after one call a non-repeating instruction ignores further calls until
     * allowUpdate runs.
     */
    public void updateValue(long currentStep, long delayMs) {
        if (!updatedOnce || this.isRepeating()) {
            valueSource.generateValue(currentStep, delayMs);
            updatedOnce = true;
        }
    }

    /**
     * Any exception from the source is logged and turned into a BAD status value, so readers get a
     * status instead of an exception.
     */
    public DataValue getCurrentValue() {
        try {
            return userValue == null ? valueSource.getValue() : userValue;
        } catch (Exception e) {
            log(LogLevel.ERROR, "Error generating value from value source.", e);
            return new DataValue(StatusCode.BAD);
        }
    }

    public boolean isRepeating() {
        return valueSource.isRepeating();
    }

    public void setUserValue(DataValue value) {
        this.userValue = value;
    }

    public OpcUaDataType getDataType() {
        return valueSource.getDataType();
    }

    public boolean isWriteable() {
        return valueSource.isWritable();
    }

    public SimulatedValueSource getValueSource() {
        return valueSource;
    }

    /**
     * Unboxes step, so step must be non-null when this is called.
     */
    public long getStep() {
        return step;
    }

    public void allowUpdate() {this.updatedOnce = false;}

    public void removeUserValue() {
        userValue = null;
    }

    @Override
    public String toString() {
        return "ProgramInstruction{" +
            "step=" + step +
            ", tagPath='" + tagPath + '\'' +
            ", valueSource=" + valueSource +
            "}\n";
    }

    /**
     * Builds a new logger on each call; levels with no matching case are dropped.
     */
    private void log(LogLevel level, String message, Exception e) {
        LoggerEx logger = LoggerEx.newBuilder().build(ProgramInstruction.class);
        switch (level) {
            case INFO -> logger.info(message, e);
            case WARN -> logger.warn(message, e);
            case ERROR -> logger.error(message, e);
            case DEBUG -> logger.debug(message, e);
            case TRACE -> logger.trace(message, e);
            default -> {}
        }
    }
}
