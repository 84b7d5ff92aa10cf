/*
 * Simulates a value that drifts toward a fixed setpoint. Each generateValue call passes the
 * current value through a PID controller and adds the clamped output plus Gaussian noise;
 * occasionally it also adds a large random offset. The integral, last error and last time are kept
 * between calls, and the first call only records a baseline. The creator takes four numbers and an
 * optional repeat flag, or no arguments for the defaults.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Random;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * realistic([startPoint], [p], [i], [d], TRUE|false)
 * This value dynamically approaches the startPoint target value using a PID-like algorithm. The value variation
 * is random.
 */
public class RealisticValueSource extends AbstractChangingValueSource {

    public static final String NAME = "realistic";

    private final double startPoint;
    private final double p;
    private final double i;
    private final double d;
    private final double min;
    private final double max;
    /**
     * This gives a 1% chance on each update. The jump only offsets the emitted value; startPoint
     * stays the same.
     */
    private final double changeTargetProbability = 0.01;
    private double integral;
    private double lastError;
    private long lastTime;


    public RealisticValueSource() {
        this(100d, 1.2d, 0.06d, 0.25d, true);
    }

    public RealisticValueSource(double startPoint, double p, double i, double d, boolean repeat) {
        super(repeat);
        this.startPoint = startPoint;
        this.p = p;
        this.i = i;
        this.d = d;

        this.lastTime = 0L;
        this.lastError = 0.0;
        this.integral = 0.0;

        // These bound a single control output, so the value moves by at most 5 per update before
        // noise is added.
        this.min = -5;
        this.max = 5;

        // Starts at 0 with good quality so the first generateValue call has a number to parse.
        setValue(new DataValue(new Variant(0), StatusCode.GOOD));
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        Random random = new Random();
        Object rawValueObject = getValue().getValue().getValue();
        if (rawValueObject != null) {
            // The value is read back through its text form, so the initial integer 0 parses the
            // same way as the doubles generated later.
            Double currentValue = Double.parseDouble(rawValueObject.toString());
            Double update = update(elapsedTime, currentValue);
            // A null update leaves the value unchanged. This happens on the baseline call and
            // whenever less than a whole step has passed.
            if (null != update) {

                // Small Gaussian noise
                double noise = random.nextGaussian() * 0.8;
                currentValue += update + noise;

                // Random jump occasionally 1% chance
                if (random.nextDouble() < changeTargetProbability) {
                    setValue(new DataValue(new Variant(currentValue + (random.nextGaussian() * 50))));
                } else {
                    setValue(new DataValue(new Variant(currentValue)));
                }
            }
        } else {
            setValue(new DataValue(new Variant(0), StatusCode.UNCERTAIN));
        }
    }

    /**
     * Returns the next PID update
     */
    private Double update(long time, double value) {
        // First run initialization
        if (lastTime == 0) {
            // If this call's time is 0, lastTime stays 0, so the next call initializes again.
            lastTime = time;
            lastError = startPoint - value;
            return null;
        }

        // Integer division truncates, so a gap under 1000 gives dt 0. The method then returns
        // before moving lastTime, so the gap keeps growing until it reaches 1000.
        long dt = (time - lastTime) / 1000;
        if (dt == 0) {
            return null;
        }

        double error = startPoint - value;
        double deriv = (error - lastError) / dt;
        integral += error * dt;

        lastTime = time;
        lastError = error;
        // Example with the defaults: startPoint is 100 and the value is 0, so the baseline call
        // sets lastError to 100. With dt 1 on the next call, error is 100, deriv is 0 and integral
        // is 100. The control is 1.2*100 + 0.06*100 = 126, which is clamped to 5.
        double control = p * error + i * integral + d * deriv;
        if (control < min) {
            return min;
        } else if (control > max) {
            return max;
        } else {
            return control;
        }
    }

    @Override
    public String toString() {
        return String.format("realistic(%s, %s, %s, %s, %s)", startPoint, p, i, d, isRepeating());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            public SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws Exception {
                // One to three arguments match neither branch and reach the exception below.
                if (args.length >= 4) {
                    double target = Double.parseDouble(args[0]);
                    double p = Double.parseDouble(args[1]);
                    double i = Double.parseDouble(args[2]);
                    double d = Double.parseDouble(args[3]);
                    boolean repeating = coerceRepeating(args, 4, true);
                    return new RealisticValueSource(target, p, i, d, repeating);
                } else if (args.length == 0) {
                    return new RealisticValueSource();
                }

                throw new IllegalArgumentException(String.format("%s() bad argument count, expected(target, p, i, d, repeat)", NAME));
            }
        };
    }
}
