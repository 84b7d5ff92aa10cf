/*
 * Computes ramp, sine, cosine, triangle and square values as a function of elapsed time.
 * generateValue maps the elapsed milliseconds to a position from 0 to 1 within the current period.
 * It then shapes that position into the range between min and max and stores the result as the
 * current value. creators() builds one creator per wave type, registered under the type's text.
 * Each creator accepts either no args for the defaults, or three or more args: min, max, period,
 * then an optional repeat flag.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Mathematically generated values over the elapsed time.
 * Functions: ramp, sine, cosine, triangle, square, each called as
 * name(min, max, period, repeat) or name() for the defaults (0, 100, 300, true).
 * The period is given in seconds.
 */
public class WaveValueSource extends AbstractChangingValueSource {

    public enum WaveType {
        RAMP("ramp"),
        SINE("sine"),
        COSINE("cosine"),
        TRIANGLE("triangle"),
        SQUARE("square");

        private String value;

        WaveType(String value) {
            this.value = value;
        }

        public String getText() {
            return this.value;
        }

        /**
         * Case-insensitive match on the text. It returns null when nothing matches.
         */
        public static WaveType fromString(String value) {
            for (WaveType t : WaveType.values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }

            return null;
        }
    }

    private WaveType type;
    private double min;
    private double max;
    private double period;

    public WaveValueSource(WaveType type) {
        this(type, 0, 100,300,true);
    }

    public WaveValueSource(WaveType type, double min, double max, double period, boolean repeat) {
        super(repeat);
        this.type = type;
        this.min = min;
        this.max = max;
        this.period = period;

        //initial value for the wave
        setValue(new DataValue(new Variant(min)));
    }

    @Override
    public void generateValue(long timeElapsed, long timeIntervalRateMillis) {
        // Stores the rate in the parent's field for use outside this method.
        super.timeIntervalRateMillis = timeIntervalRateMillis;
        setValue(new DataValue(new Variant(getValue(timeElapsed))));
    }


    private double getValue(long timeElapsed) {
        double TWO_PI = 2.0 * Math.PI;
        // The period is in seconds and timeElapsed is compared in milliseconds, so 300 becomes
        // 300000. An elapsed time of 450000 then gives position 0.5, since the position wraps
        // every period.
        double adjustedPeriod = period * 1000;
        double position = (timeElapsed % adjustedPeriod) / adjustedPeriod;
        double angle = position * TWO_PI;

        switch (this.type) {
            case RAMP:
                // For min 0, max 100 and position 0.25, this gives 25.
                return position * (max - min) + min;
            case SINE: {
                    double amplitude = (max - min) / 2;
                    // The midpoint of the range, so for 0 to 100 the sine starts at 50 and swings
                    // between min and max.
                    double yShift = max - amplitude;
                    return amplitude * Math.sin(angle) + yShift;
                }
            case COSINE: {
                    double amplitude = (max - min) / 2;
                    double yShift = max - amplitude;
                    // Cosine starts at max, since cos(0) is 1, and reaches min at half the period.
                    return amplitude * Math.cos(angle) + yShift;
                }
            case TRIANGLE: {
                    // Rises from min to max over the first half and falls back over the second.
                    // For min 0, max 100 and position 0.25 it gives 0.25 * 2 * 100 = 50.
                    double multiplier = position < 0.5 ? position : 1 - position;
                    return multiplier * 2 * (max - min) + min;
                }
            case SQUARE:
                // Holds min for the first half of each period and max for the second.
                return position < 0.5 ? min : max;
        }
        return 0;
    }

    @Override
    public String toString() {
        // The doubles print with a decimal point, for example "sine(0.0, 100.0, 300.0, true)".
        return String.format("%s(%s, %s, %s, %s)", type.getText(), min, max, period, isRepeating());
    }

    static SimulatedValueSourceCreator[] creators() {
        return Arrays.stream(WaveType.values()).map(waveType ->
                new SimulatedValueSourceCreator(waveType.value) {
                    @Override
                    public SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                        // Exactly one or two args throw an exception, which the factory records as
                        // an error. Args past the fourth are ignored, and the repeat flag is read
                        // from index 3 with true as the fallback.
                        if (args.length >= 3) {
                            double min = TypeUtilities.coerceGeneric(args[0], double.class);
                            double max = TypeUtilities.coerceGeneric(args[1], double.class);
                            double period = TypeUtilities.coerceGeneric(args[2], double.class);
                            boolean repeat = coerceRepeating(args, 3, true);
                            return new WaveValueSource(waveType, min, max, period, repeat);
                        } else if (args.length == 0) {
                            return new WaveValueSource(waveType);
                        } else {
                            throw new IllegalArgumentException(String.format("%s() bad argument count, expected (min, max, period, repeat)", waveType.value));
                        }
                    }
                }).toArray(SimulatedValueSourceCreator[]::new);
    }
}
