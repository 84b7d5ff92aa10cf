/*
 * Generates a periodic waveform between min and max from elapsed time. creators builds one creator
 * per WaveType, named by its lower-case text, which parses "min, max, period[, repeat]". On each
 * tick generateValue computes the wave position from the elapsed time and stores the result as the
 * current DataValue.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Arrays;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

public class WaveValueSource extends AbstractChangingValueSource {

    public enum WaveType {
        RAMP("ramp"),
        SINE("sine"),
        COSINE("cosine"),
        TRIANGLE("triangle"),
        SQUARE("square");

        private final String value;

        WaveType(String value) {
            this.value = value;
        }

        public String getText() {
            return value;
        }

        /**
         * Matches ignoring case and returns null when no type matches.
         */
        public static WaveType fromString(String value) {
            for (WaveType t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    private final WaveType type;
    private final double min;
    private final double max;
    private final double period;

    /**
     * Defaults are a 0 to 100 range, a 300-second period and repeating.
     */
    public WaveValueSource(WaveType type) {
        this(type, 0, 100, 300, true);
    }

    public WaveValueSource(WaveType type, double min, double max, double period, boolean repeat) {
        super(repeat);
        this.type = type;
        this.min = min;
        this.max = max;
        this.period = period;
        // Seeds the current value with min so a value exists before the first generateValue call.
        setValue(new DataValue(new Variant(min)));
    }

    @Override
    public void generateValue(long timeElapsed, long timeIntervalRateMillis) {
        // Stores the rate in the inherited field before computing the value.
        this.timeIntervalRateMillis = timeIntervalRateMillis;
        setValue(new DataValue(new Variant(getValue(timeElapsed))));
    }

    private double getValue(long timeElapsed) {
        double TWO_PI = 2 * Math.PI;
        // Period is in seconds and timeElapsed in milliseconds; for example, 300 becomes 300000.
        double adjustedPeriod = period * 1000; // period in milliseconds
        // Fraction of the current cycle in [0,1); with a 300-second period, timeElapsed 450000
        // gives 150000 / 300000 = 0.5.
        double position = (timeElapsed % adjustedPeriod) / adjustedPeriod;
        double angle = position * TWO_PI;
        switch (type) {
            case RAMP:
                return min + position * (max - min);
            case SINE:
                // Centres the sine on the midpoint: with min 0 and max 100, amplitude and yShift
                // are both 50, so position 0.5 gives sin(pi)·50 + 50 = 50.
                double amplitude = (max - min) / 2;
                double yShift = max - amplitude;
                return amplitude * Math.sin(angle) + yShift;
            case COSINE:
                double cosAmplitude = (max - min) / 2;
                double cosYShift = max - cosAmplitude;
                return cosAmplitude * Math.cos(angle) + cosYShift;
            case TRIANGLE:
                // Rises over the first half cycle and falls over the second; with min 0 and max
                // 100, position 0.25 gives 50 and 0.5 peaks at 100.
                final double multiplier = position < 0.5 ? position : 1 - position;
                return min + multiplier * 2 * (max - min);
            case SQUARE:
                // The first half cycle is min and the second is max.
                return position < 0.5 ? min : max;
            default:
                return 0;
        }
    }

    /**
     * Uses the same name(min, max, period, repeat) form that the creator parses, so this text can
     * be fed back as source.
     */
    @Override
    public String toString() {
        // formatted as type(min, max, period, repeat)
        return String.format("%s(%s, %s, %s, %s)", type.getText(), min, max, period, isRepeating());
    }

    static SimulatedValueSourceCreator[] creators() {

        return Arrays.stream(WaveType.values())
                .map(
                        waveType ->
                                new SimulatedValueSourceCreator(waveType.value) {
                                    @Override
                                    public SimulatedValueSource create(
                                            @NonNull String[] args, OpcUaDataType type) {
                                        // Three or more arguments are accepted and the fourth, if
                                        // present, is repeat; extra arguments are ignored. An
                                        // empty list such as "sine()" uses the defaults, while one
                                        // or two arguments, as in "sine(0,1)", throw.
                                        if (args.length >= 3) {
                                            var min = Double.parseDouble(args[0]);
                                            var max = Double.parseDouble(args[1]);
                                            var period = Double.parseDouble(args[2]);
                                            var repeat = coerceRepeating(args, 3, true);
                                            return new WaveValueSource(
                                                    waveType, min, max, period, repeat);
                                        } else if (args.length == 0) {
                                            return new WaveValueSource(waveType);
                                        }
                                        throw new IllegalArgumentException(
                                                String.format(
                                                        "%s() bad argument count, expected (min, max, period, repeat)",
                                                        waveType.value));
                                    }
                                })
                .toArray(SimulatedValueSourceCreator[]::new);
    }
}
