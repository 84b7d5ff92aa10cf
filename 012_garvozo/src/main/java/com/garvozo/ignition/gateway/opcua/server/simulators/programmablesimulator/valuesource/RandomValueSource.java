/*
 * Emits a new random value on every generateValue call and ignores the elapsed time. When the data
 * type is Boolean it emits a random boolean; otherwise it emits a double drawn uniformly from min
 * (inclusive) to max (exclusive). The creator accepts either no arguments, giving the 0 to 100
 * range, or min and max with an optional repeat flag. It rejects any range where min is not below
 * max.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.io.Serializable;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * random()
 * Produces a valueSource that randomly emits values based on the rules of it's implementation.
 * <p>
 * With no arguments it behaves like a double, producing values between 0 and 100.
 */
public class RandomValueSource extends AbstractChangingValueSource {

    public static final String NAME = "random";
    private final double max;
    private final double min;

    public RandomValueSource() {
        this(0d, 100d, true);
    }

    public RandomValueSource(double min, double max, boolean repeating) {
        super(repeating);
        this.min = min;
        this.max = max;
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        Serializable value;

        // While the data type is still null, this takes the double branch.
        if (getDataType() == OpcUaDataType.Boolean) {
            value = ThreadLocalRandom.current().nextBoolean();
        } else {
            value = rangedRandom(this.min, this.max);
        }

        setValue(new DataValue(new Variant(value)));
    }


    private double rangedRandom(double min, double max) {
        // nextDouble throws when min is not less than max. The creator's check and the default
        // range of 0 to 100 prevent that for sources built by the creator or by the no-argument
        // constructor.
        return ThreadLocalRandom.current().nextDouble(min, max);
    }

    @Override
    public String toString() {
        return String.format("random(%s, %s, %s)", min, max, isRepeating());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            public SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws IllegalArgumentException {
                // A single argument matches neither branch and is rejected by the final else.
                if (args.length >= 2) {
                    // parse the numeric arguments
                    double min = Double.parseDouble(args[0]);
                    double max = Double.parseDouble(args[1]);

                    // parse the optional boolean arguments
                    boolean repeating = coerceRepeating(args, 2, true);

                    // This is checked at creation, so a call such as random(10, 10) fails here
                    // rather than inside nextDouble on the first tick.
                    if (min >= max) {
                        throw new IllegalArgumentException(String.format("max must be greater than min [min=%s, max=%s]", min, max));
                    }

                    return new RandomValueSource(min, max, repeating);
                } else if (args.length == 0) {
                    return new RandomValueSource();
                } else {
                    throw new IllegalArgumentException(String.format("%s() bar argument count, expected(min, max, repeat)", NAME));
                }
            }
        };
    }
}
