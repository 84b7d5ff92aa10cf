/*
 * Compresses a stream of values by dropping points that lie within a tolerance of a straight line
 * from the last stored point. From that stored anchor it keeps a range of allowed slopes, which
 * each value's band of plus or minus tolerance narrows. When a new band falls wholly outside the
 * range, emitPrevious stores the previous input, projected onto the edge it crossed, and that
 * point becomes the new anchor. A change between good and bad quality flushes the pending point,
 * emits the incoming value unchanged and starts a new sequence; bad values after the first are
 * dropped.
 */
package com.garvozo.ignition.gateway.sqltags.history.processing.processors;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.sqltags.history.processing.TagAggregateProcessor;
import com.garvozo.ignition.gateway.sqltags.history.query.RawTagValue;

public class Slim1Processor extends AbstractEmittingProcessor {

    RawTagValue lastIn = null;
    /**
     * Bounds of the allowed slope range measured from the stored anchor (lastStoreValue,
     * lastStoreTime).
     */
    float upperSlope = 0.0f, lowerSlope = 0.0f;
    double lastStoreValue = 0.0d, lastStoreTime = 0.0d;
    double tolerance = 0.0d;
    double lastValueIn = 0.0d;
    long lastTimeIn = 0;

    public static class Slim1ProcessorFactory implements TagAggregateProcessor.DataProcessorFactory<Slim1Processor> {
        private final double tolerance;

        public Slim1ProcessorFactory(double tolerance) {
            this.tolerance = tolerance;
        }

        public Slim1Processor instantiate() {
            return new Slim1Processor(tolerance);
        }
    }

    public Slim1Processor() {

    }

    public Slim1Processor(double tolerance) {
        this.tolerance = tolerance;
    }

    public void setTolerance(double val) {
        tolerance = val;
    }

    /**
     * The widest possible range, so the next value always narrows it.
     */
    protected void resetStats() {
        upperSlope = Float.MAX_VALUE;
        lowerSlope = -Float.MAX_VALUE;
        lastStoreValue = 0.0d;
    }

    public void putValue(RawTagValue inValue) throws Exception {
        boolean newSequence = false;

        // A new sequence starts at the first value and at every switch between good and bad
        // quality; the pending good point is flushed before lastIn is replaced.
        if (this.lastIn == null || this.lastIn.getQuality().isGood() != inValue.getQuality().isGood()) {
            flush();
            this.lastIn = inValue;
            newSequence = true;
            emitValue(inValue);
            resetStats();
        }

        if (!inValue.getQuality().isGood())            // bad values are only emitted at the start of a bad sequence
            return;

        long newTime = inValue.getTimestamp();
        double newValue = TypeUtilities.toDouble(inValue.getValue());

        // The first good value of a sequence was already emitted above, so it becomes the anchor
        // and no slopes are computed.
        if (newSequence) {
            this.lastStoreValue = newValue;
            this.lastStoreTime = inValue.getTimestamp();
            lastValueIn = newValue;
            lastTimeIn = newTime;
            return;
        }

        // Example: with an anchor of 10 at t=0, a tolerance of 1 and a value of 12 at t=2, the
        // upper slope is (13-10)/2=1.5 and the lower is (11-10)/2=0.5.
        float newUpperSlope = slope(newValue + tolerance, newTime);
        float newLowerSlope = slope(newValue - tolerance, newTime);

        // The new band lies entirely below the lower bound or entirely above the upper bound;
        // isBelow picks which edge to project onto.
        if (newUpperSlope < lowerSlope || newLowerSlope > upperSlope) {
            emitPrevious(false, newUpperSlope < lowerSlope);
            // These are recomputed because emitPrevious has just moved the anchor to the previous
            // input.
            upperSlope = slope(newValue + tolerance, newTime);
            lowerSlope = slope(newValue - tolerance, newTime);
        } else {
            if (newUpperSlope < upperSlope) {
                upperSlope = newUpperSlope;
            }
            if (newLowerSlope > lowerSlope) {
                lowerSlope = newLowerSlope;
            }
        }
        lastValueIn = newValue;
        lastTimeIn = newTime;
    }

    protected float slope(double newValue, long newTime) {
        return (float) ((newValue - lastStoreValue) / (newTime - lastStoreTime));
    }

    /**
     * Emits the last good input unless it is already the stored anchor.
     */
    public void flush() throws Exception {
        if (this.lastIn != null && lastIn.getQuality().isGood() && lastTimeIn != lastStoreTime)
            emitPrevious(true, false);
    }

    protected void emitPrevious(boolean emitRaw, boolean isBelow) {
        long emitTS = lastTimeIn;
        double emitVal;

        if (emitRaw)
            emitVal = lastValueIn;
        else {
            float m = isBelow ? lowerSlope : upperSlope;
            // The previous input's time is placed on the chosen edge: with an anchor of 10 at t=0,
            // a slope of 1.5 and a last input at t=4, the emitted value is 16.
            emitVal = ((m * (lastTimeIn - lastStoreTime)) + lastStoreValue);
        }
        RawTagValue newValue = new RawTagValue();
        newValue.setTagID(lastIn.getTagID());
        newValue.setDataType(lastIn.getDataType());
        newValue.setQuality(lastIn.getQuality());
        newValue.setTimestamp(emitTS);
        newValue.setValue(TypeUtilities.coerce(emitVal, lastIn.getDataType().getJavaType()));

        emitValue(newValue);

        // The emitted point becomes the anchor for the following slopes.
        lastStoreTime = emitTS;
        lastStoreValue = emitVal;
    }
}
