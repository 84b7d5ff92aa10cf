/*
 * Publishes a new uniformly random Double between a minimum and a maximum on every generateValue
 * call, without regard to elapsed time. The creator parses min, max and an optional repeat flag;
 * with no arguments the range is 0 to 100.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.TypeUtilities;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * ValueSource that spits out a randomly generated value between the specified min/max
 */
public class RandomValueSource extends AbstractChangingValueSource {

    public static final String NAME = "random";
    
    private double min;
    private double max;

    public RandomValueSource() {
        this(0, 100, REPEAT_DEFAULT);
    }

    public RandomValueSource(double min, double max, boolean repeat) {
        super(repeat);
        this.min = min;
        this.max = max;
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        this.setValue(new DataValue(new Variant(rangedRandom(min, max))));
    }
    
    private double rangedRandom(double min, double max) {
        // Math.random lies in [0, 1), so the result lies in [min, max); min 0, max 100 and a draw
        // of 0.25 give 25.
        return (Math.random() * (max - min)) + min;
    }

    @Override
    public String toString() {
        return String.format("random(%s, %s, %s)", min, max, isRepeating());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(RandomValueSource.NAME) {
            @Override
            public SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                // Min and max are always parsed as doubles whatever the row's type, and arguments
                // past the third are ignored.
                if (args.length >= 2) {
                    double min = (Double) TypeUtilities.coerceGeneric(args[0], double.class);
                    double max = (Double) TypeUtilities.coerceGeneric(args[1], double.class);
                    // A third argument, when present, sets repeat; otherwise REPEAT_DEFAULT
                    // applies.
                    boolean repeating = coerceRepeating(args, 2, RandomValueSource.REPEAT_DEFAULT);
                    return new RandomValueSource(min, max, repeating);
                }
                else if (args.length == 0) {
                    return new RandomValueSource();
                }
                // Reached only with exactly one argument.
                throw new IllegalArgumentException(String.format("%s() bar argument count, expected(min, max, repeat)", RandomValueSource.NAME));
            }
        };
    }
}
