/*
 * Produces a noisy value that drifts toward a set point. Each generateValue call reads the current
 * value and asks the PID update for a correction clamped to -5..5. It then adds Gaussian noise and
 * stores the result. update keeps the last time, last error and running integral between calls, so
 * calls are expected in order of increasing elapsed time. On rare updates the set point jumps to a
 * new random value.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.Random;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * ValueSource that spits out a pseudo-realistic value driven toward a set point by a PID loop
 */
public class RealisticValueSource extends AbstractChangingValueSource {

    public static final String NAME = "realistic";
    
    /**
     * Chance per applied update that the set point is replaced, 1 in 100.
     */
    private double changeTargetProbability = 0.01;
    private double setPoint;
    
    private double p;
    private double i;
    private double d;

    /**
     * Running sum of error times whole seconds, carried across calls and never reset.
     */
    private double integral;
    
    // PID Min and Max
    private double min;
    /**
     * Limits apply to the PID output, not to the value itself.
     */
    private double max;

    // Last Error
    private double lastError;
    // Last update time
    private long lastTime;

    public RealisticValueSource() {
        this(100, 1.2, 0.06, 0.25, true);
    }

    public RealisticValueSource(double setPoint, double p, double i, double d, boolean repeat) {
        super(repeat);

        this.setPoint = setPoint;
        this.p = p;
        this.i = i;
        this.d = d;

        this.lastTime = 0;
        this.lastError = 0;
        this.integral = 0;

        this.min = -5;
        this.max = 5;

        // Starts at 0 so the first call has a number to read.
        this.setValue(new DataValue(new Variant(0), StatusCode.GOOD));
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {

        Random random = new Random();

        Object rawValueObject = getValue().getValue().getValue();

        if (rawValueObject != null) {
            // The value is read back through its string form, so both the initial Integer 0 and
            // later Doubles parse.
            Double currentValue = Double.parseDouble(rawValueObject.toString());
            Double update = update(elapsedTime, currentValue);

            // null means the PID step was skipped, and the value is left as it was, without noise.
            if (update != null) {
                // Add random noise and jitter
                double noise = random.nextGaussian() * 0.8;

                currentValue = currentValue + update + noise;

                // Random chance to change setpoint
                if (random.nextDouble() < changeTargetProbability) {
                    // The new set point is Gaussian around 0 with standard deviation 50, replacing
                    // the configured target.
                    setSetPoint(random.nextGaussian() * 50);
                }

                this.setValue(new DataValue(new Variant(currentValue)));
            }
        } else {
            // A missing value is reset to 0 with UNCERTAIN status; the next call then parses that
            // 0.
            setValue(new DataValue(new Variant(0), StatusCode.UNCERTAIN));
        }
    }


    /**
     * Basic PID implementation
     */
    private Double update(long time, double value) {

        // The first call, or any call while lastTime is 0, only records a baseline and changes
        // nothing.
        if (this.lastTime == 0) {
            this.lastTime = time;
            this.lastError = this.setPoint - value;
            return null;
        }

        // dt counts whole seconds by integer division, so 1500 ms gives 1; with under a full
        // second since lastTime nothing is updated, and the gap keeps growing until a full second
        // has passed.
        long dt = (time - lastTime) / 1000L;
        if (dt == 0) { return null; }

        double error = this.setPoint - value;

        double deriv = (error - this.lastError) / dt;
        this.integral += error * dt;

        this.lastTime = time;
        this.lastError = error;

        // Worked example with the defaults: a baseline at 1000 ms with value 0 stores error 100;
        // at 2500 ms dt is 1, error 100, deriv 0 and integral 100, so control is 1.2*100 +
        // 0.06*100 = 126, clamped to 5.
        double control = (this.p * error) + (this.i * this.integral) + (this.d * deriv);

        if (control < this.min) {
            return this.min;
        } else if (control > this.max) {
            return this.max;
        } else {
            return control;
        }
    }

    private void setSetPoint(double setPoint) {
        this.setPoint = setPoint;
    }

    @Override
    public String toString() {
        return String.format("realistic(%s, %s, %s, %s, %s)", setPoint, p, i, d, isRepeating());
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(RealisticValueSource.NAME) {
            @Override
            public SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                // Target, p, i and d are parsed as doubles regardless of the row type; a fifth
                // argument sets repeat, and any later ones are ignored.
                if (args.length >= 4) {
                    double target = (Double) TypeUtilities.coerceGeneric(args[0], double.class);
                    double p = (Double) TypeUtilities.coerceGeneric(args[1], double.class);
                    double i = (Double) TypeUtilities.coerceGeneric(args[2], double.class);
                    double d = (Double) TypeUtilities.coerceGeneric(args[3], double.class);

                    boolean repeating = coerceRepeating(args, 4, RealisticValueSource.REPEAT_DEFAULT);
                    return new RealisticValueSource(target, p, i, d, repeating);
                }
                else if (args.length == 0) {
                    // No arguments give set point 100 with gains 1.2, 0.06 and 0.25.
                    return new RealisticValueSource();
                }
                // One to three arguments are rejected.
                throw new IllegalArgumentException(String.format("%s() bad argument count, expected(target, p, i, d, repeat)", RealisticValueSource.NAME));

            }
        };
    }
}
