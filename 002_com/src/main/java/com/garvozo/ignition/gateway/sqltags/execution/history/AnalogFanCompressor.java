/*
 * Compresses a stream of analog tag values with a swinging-door fan. From the last stored point it
 * keeps an upper and a lower slope that bound every input seen since, each widened by the
 * tolerance. When a new point falls outside that band, the previous input is emitted and becomes
 * the new stored point. A change between good and bad quality starts a new sequence: the fan is
 * reset and the changing value passes straight through.
 */
package com.garvozo.ignition.gateway.sqltags.execution.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Swinging-door style compressor: keeps a fan of slopes from the last stored point and
 * emits a value once a new point falls outside the fan.
 */
public class AnalogFanCompressor implements ValueCompressor {
    /**
     * Target type that emitPrevious coerces each emitted value to.
     */
    DataType dType = null;
    /**
     * Reassigned only when a sequence starts, so its quality is that of the whole current run;
     * emitPrevious copies that quality into every value it emits.
     */
    TagValue lastIn = null;
    /**
     * Fan bounds in value units per millisecond of timestamp, measured from the stored point.
     */
    float upperSlope = 0, lowerSlope = 0;
    double lastStoreValue = 0;
    long lastStoreTime = 0;
    /**
     * Half-width of the band placed around each new value before its slopes are taken.
     */
    double tolerance = 0;
    /**
     * Last good input, paired with lastTimeIn; emitPrevious outputs this point when the fan is
     * broken or flushed.
     */
    double lastValueIn = 0;
    long lastTimeIn = 0;

    public AnalogFanCompressor(double tol, DataType newType) {
        dType=newType;
        tolerance = tol;
    }

    public void setTolerance(double val) {
        tolerance =val;
    }

    protected void resetStats() {
        // A fully open fan, so the first point after a reset can only narrow it.
        upperSlope = Float.MAX_VALUE;
        lowerSlope = -1*Float.MAX_VALUE;
        lastStoreValue = 0;
    }

    public List<TagValue> putValue(TagValue inValue) {
        List<TagValue> ret = new ArrayList<TagValue>();
        boolean newSequence = false;
        if ((lastIn == null) ||
                (lastIn.getQuality().isGood() != inValue.getQuality().isGood())) {
            // A good input still pending in the fan is stored before the quality drop; one that
            // was already stored is not stored twice.
            if ((lastIn != null) && lastIn.getQuality().isGood() && lastTimeIn != lastStoreTime) {
                // Runs before lastIn is replaced, so the emitted value still carries the old run's
                // good quality.
                ret.add(emitPrevious(true, false));
            }
            lastIn = inValue;
            // special handling for first value put - a new sequence.
            newSequence =  true;
            ret.add(inValue);
            resetStats();
        }
        // Bad values after the first one in a run return an empty list and leave the fan
        // untouched.
        if (!inValue.getQuality().isGood()) {
            return ret;
        }
        long newTime = inValue.getTimestamp().getTime();
        double newValue = TypeUtilities.toDouble(inValue.getValue());
        if (newSequence) {
            lastStoreValue = newValue;
            lastStoreTime = newTime;
            lastValueIn = newValue;
            lastTimeIn = newTime;
            return ret;
        }
        // Example with tolerance 1 and stored point (t=0, v=0): input (10, 0) gives slopes 0.1 and
        // -0.1, which narrow the fan. Input (20, 5) then gives 0.3 and 0.2, and since 0.2 > 0.1
        // the point lies above the fan.
        float newUpperSlope = slope(newValue + tolerance, newTime);
        float newLowerSlope = slope(newValue - tolerance, newTime);
        // the new point falls outside the fan
        if ((newUpperSlope < lowerSlope) || (newLowerSlope > upperSlope)) {
            ret.add(emitPrevious(true, (newUpperSlope < lowerSlope)));
            // Recomputed because emitPrevious has moved the stored point. In the example the store
            // becomes (10, 0), and the slopes become 0.6 and 0.4.
            upperSlope = slope(newValue + tolerance, newTime);
            lowerSlope = slope(newValue - tolerance, newTime);
        } else {
            // narrow the fan
            if (newUpperSlope < upperSlope) {
                upperSlope = newUpperSlope;
            }
            if (newLowerSlope > lowerSlope) {
                lowerSlope = newLowerSlope;
            }
        }
        lastValueIn = newValue;
        lastTimeIn = newTime;
        return ret;
    }

    /**
     * Divides by the millisecond gap from the stored point and narrows the result to float.
     */
    protected float slope(double newValue, long newTime) {
        return (float)((newValue - lastStoreValue) / (newTime - lastStoreTime));
    };

    public List<TagValue> flush() {
        List<TagValue> ret = null;
        // Emits the last good input as it is; a bad run, or no input at all, yields an empty list.
        if ((lastIn != null) && (lastIn.getQuality().isGood())) {
            ret = Arrays.asList(emitPrevious(true, false));
        } else {
            ret = Collections.emptyList();
        }
        return ret;
    };

    protected TagValue emitPrevious(boolean emitRaw, boolean isBelow) {
        long emitTS = lastTimeIn;
        double emitVal;
        if (emitRaw) {
            emitVal = lastValueIn;
        } else {
            // Reached only when emitRaw is false: it takes the value at lastTimeIn on the lower
            // edge when isBelow is set, and on the upper edge otherwise.
            float m = (isBelow ? lowerSlope : upperSlope);
            // approximate the raw value from the fan's edge slope
            emitVal = m * (lastTimeIn - lastStoreTime) +
                    lastStoreValue;
        }
        BasicTagValue newValue = new BasicTagValue(
                TypeUtilities.coerce(emitVal, dType.getJavaType()),
                DataQuality.getQualityFor(lastIn.getQuality()), new Date(emitTS));
        // Moving the stored point here is what makes later slopes start from the emitted value.
        lastStoreTime = emitTS;
        lastStoreValue = emitVal;
        return newValue;
    }

}
