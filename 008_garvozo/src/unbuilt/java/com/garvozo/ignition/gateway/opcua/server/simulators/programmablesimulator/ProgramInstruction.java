/*
 * Binds a tag path to a program step and a simulated value source, controlling how often the
 * source generates values and letting a user-set value take its place.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;

import io.netty.handler.logging.LogLevel;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 *
 * A class to create instructions for the ProgramSimulator
 *
 */
public class ProgramInstruction {

    private Long step;
    private String tagPath;
    private SimulatedValueSource valueSource;

    /**
     * Whether a value has been generated since the last allowed update; non-repeating sources generate only once.
     */
    private boolean updatedOnce = false;

    /**
     * Null means no override, so readers get the source's value.
     */
    private DataValue userValue = null;

    public ProgramInstruction(Long step, String tagPath, @Nonnull SimulatedValueSource valueSource) {

        this.step = step;
        this.tagPath = tagPath;
        this.valueSource = valueSource;
    }

    public String getTagPath() {
        return tagPath;
    }

    /**
     * Repeating sources generate on every call; other sources generate on the first call and then
     * only after allowUpdate clears updatedOnce. Example: a non-repeating source updated at steps
     * 3, 4 and 5 generates only at step 3.
     */
    public void updateValue(long currentStep, long delayMs) {
        if (!updatedOnce || isRepeating()) {
            valueSource.generateValue(currentStep, delayMs);
            updatedOnce = true;
        }
    }

    /**
     * While a user value is set, it hides the source. If reading the source throws, the error is
     * logged and a DataValue with status BAD is returned instead of propagating the exception.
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

    public BuiltinDataType getDataType() {
        return valueSource.getDataType();
    }

    public boolean isWriteable() {
        return valueSource.isWritable();
    }

    public SimulatedValueSource getValueSource() {
        return valueSource;
    }

    /**
     * Unboxes the Long step, so the step given to the constructor must be non-null for this to
     * return.
     */
    public long getStep() {
        return step;
    }

    public void allowUpdate() {
        updatedOnce = false;
    }

    public void removeUserValue() {
        userValue = null;
    }

    /**
     * The trailing newline puts each concatenated instruction on its own line.
     */
    @Override
    public String toString() {
        return "ProgramInstruction{" +
                "step=" + step +
                ", tagPath='" + tagPath + '\'' +
                ", valueSource=" + valueSource +
                '}' + "\n";
    }

    /**
     * Builds a new logger on each call and maps Netty's LogLevel to the matching LoggerEx method.
     */
    private void log(LogLevel level, String message, Exception e) {
        LoggerEx logger = LoggerEx.newBuilder().build(ProgramInstruction.class);
        switch (level) {
            case INFO:
                logger.info(message, e);
                break;
            case WARN:
                logger.warn(message, e);
                break;
            case ERROR:
                logger.error(message, e);
                break;
            case DEBUG:
                logger.debug(message, e);
                break;
            case TRACE:
                logger.trace(message, e);
                break;
        }
    }
}
