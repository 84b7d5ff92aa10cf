package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

import java.util.LinkedList;

/**
 * Keeps a time-ordered buffer of raw values and answers getValueAt requests, which must arrive in
 * non-decreasing time order.
 */
public abstract class Interpolator {
    LinkedList<HistoricalValue> values;
    long lastTimestamp;
    boolean aNull;
    boolean bNull;
    Object aVal;
    Object bVal;
    QualityCode aQual;
    QualityCode bQual;
    long aTS;
    long bTS;
    double aDbl;
    double bDbl;
    
    public Interpolator() {
        values = new LinkedList<HistoricalValue>();
        lastTimestamp = 0;
        aNull = true;
        bNull = true;
    }
    
    /**
     * Generates a new Discrete interpolator that will operate on non-numeric values
     * 
     * @return a new instance of {@link DiscreteInterpolator}
     */
    public static Interpolator createDiscreteInterpolator() {
        return new DiscreteInterpolator();
    }

    /**
     * Generates a new Analog interpolator that will operate on numeric values
     * 
     * @return a new instance of {@link AnalogInterpolator}
     */
    public static Interpolator createAnalogInterpolator() {
        return new AnalogInterpolator();
    }
    
    /**
     * Used to update the current list of internal values for future interpolation
     * 
     * @param value new values to insert into the interpolator
     */
    public void update(HistoricalValue value) throws IllegalArgumentException {
        // A value at or before the newest buffered time replaces everything from that time on.
        // With 100, 200, 300 buffered, an update at 200 drops 200 and 300. It also lowers
        // lastTimestamp, so earlier times may be requested again.
        if(!values.isEmpty() && values.peekLast().getTimestamp() >= value.getTimestamp()) {
            bNull = true;
            while(!values.isEmpty() && values.peekLast().getTimestamp() >= value.getTimestamp()) {
                values.removeLast();
                lastTimestamp = Math.min(lastTimestamp, values.isEmpty() ? 0 : values.peekLast().getTimestamp());
            }
        }
        
        // A stale sample with no value carries the previous value forward, keeping Bad_Stale
        // quality, so interpolation still has a value to use.
        if(QualityCode.Bad_Stale.equals(value.getQuality()) && !values.isEmpty() && value.getValue() == null) {
            HistoricalValue lastVal = values.getLast();
            value = new BasicHistoricalValue(lastVal.getValue(), QualityCode.Bad_Stale, 
                    value.getTimestamp(), value.getDataType(), value.getFlags());
        }
        
        values.add(value);
    }
    
    /**
     * Used to request the interpolators value at a specific time
     * 
     * @param timestamp time in milliseconds where the interpolator should retrieve a value at
     * @return the value of the point most appropriate to the time supplied
     * @throws IllegalArgumentException if the time is previous to the last time the interpolator was asked for a value
     */
    public ProcessedValue getValueAt(long timestamp) throws IllegalArgumentException {
        // Repeating the same timestamp is allowed; only going backwards throws.
        if(timestamp < lastTimestamp) {
            throw new IllegalArgumentException(String.format(
                "Requested timestamp is previous to an already requested time. " + 
                "All requests must go forward in time. Received '%s' after '%s'",
                timestamp, lastTimestamp
            ));
        }
        else if(timestamp > System.currentTimeMillis()) {
            // Future times get a null Uncertain value and do not advance lastTimestamp.
            return new ProcessedValue(null, QualityCode.Uncertain, timestamp, true);
        }
        
        lastTimestamp = timestamp;

        
        HistoricalValue a = null;
        HistoricalValue b = null;

        // The bracketing points are recomputed only when one is missing or the request has moved
        // past b. Otherwise the cached a and b are reused.
        if(aNull || bNull || timestamp > bTS) {
            // Drops values at or before the timestamp, keeping the last one as a, and peeks the
            // next as b. With 100, 200, 300 and a request at 250: a=200, b=300, and 100 is
            // discarded. If every buffered value is later than the timestamp, both stay null.
            while(!values.isEmpty() && values.peek().getTimestamp() <= timestamp) {
                a = values.poll();                
                if(values.isEmpty()) {
                    break;
                }
                else if(values.peek().getTimestamp() > timestamp) {
                    b = values.peek();
                    break;
                }
            }
            
            // put the start point back so it stays available for later requests
            if(a != null) {
                values.addFirst(a);
            }

            aNull = a == null;
            aVal = aNull ? null : a.getValue();
            aQual = aNull ? null : a.getQuality();
            aTS = aNull ? 0 : a.getTimestamp();
            // Doubles are computed only for analog interpolation; otherwise they stay 0.
            aDbl = !aNull && needsDoubles() ? TypeUtilities.toDouble(aVal) : 0;
            
            bNull = b == null;
            bVal = bNull ? null : b.getValue();
            bQual = bNull ? null : b.getQuality();
            bTS = bNull ? 0 : b.getTimestamp();
            bDbl = !bNull && needsDoubles() ? TypeUtilities.toDouble(bVal) : 0;

        }
        
        // An exact timestamp match returns the raw point, not marked as interpolated.
        if(!aNull && aTS == timestamp) {
            return valueFor(aVal, aQual, aTS, false, false);
        }
        else if(!bNull && bTS == timestamp) {
            return valueFor(bVal, bQual, bTS, false, false);
        }
        // this method must be implemented by deriving classes
        return interpolate(timestamp);
    }
    
    /**
     * Performs a boiler-plate operation copying fields to a new {@link ProcessedValue} 
     * object, marked as interpolated.
     */
    protected ProcessedValue valueFor(Object value, QualityCode qual, long ts, boolean provisional) {
        return valueFor(value, qual, ts, provisional, true);
    }

    /**
     * Performs a boiler-plate operation copying fields to a new {@link ProcessedValue} 
     * object.
     */
    protected ProcessedValue valueFor(Object value, QualityCode qual, long ts, boolean provisional, boolean interpolated) {
        // The result quality is the worse of the point's quality and Good, or Good_Provisional
        // when provisional is set.
        return new ProcessedValue(value, 
                QualityCode.worstOf(qual, provisional ? QualityCode.Good_Provisional : QualityCode.Good),
                ts,
                interpolated);
    }

    /**
     * @return true if this interpolator needs doubles, otherwise false if it simply needs an object
     */
    protected abstract boolean needsDoubles();
    
    /**
     * @return The interpolated value for this interpolator
     */
    protected abstract ProcessedValue interpolate(long timestamp);
    
    /**
     * This method implements the discrete interpolation algorithm. It's implemented 
     * on the base class so that deriving classes can call this implementation if they
     * have to.
     */
    protected ProcessedValue interpolateDiscrete(long timestamp) {
        // Holds the previous value. The result is provisional when there is no following point or
        // that point is provisional. Before the first value this returns null.
        return aNull ? null : valueFor(aVal, aQual, timestamp, (bNull || (QualityCode.Good_Provisional.equals(bQual))));
    }
    
    /**
     * Linear interpolation between the surrounding points; falls back to the previous
     * value when there is no good following point.
     */
    protected ProcessedValue interpolateLinear(long timestamp) {
        if(aNull) {
            return null;
        }
        else if(bNull || !bQual.isGood()) {
            return valueFor(aVal, aQual, timestamp, bNull);
        }
        
        Object retVal = bVal;
        // Takes a's quality, lowered to Good_Provisional when b is provisional.
        QualityCode retQual = QualityCode.Good_Provisional.equals(bQual) ? 
                QualityCode.worstOf(aQual, QualityCode.Good_Provisional) : aQual;
        
        // A gap of 1 ms leaves no time strictly between a and b, so b's value is used as is.
        if(bTS - aTS > 1) {
            // Always yields a Double. For a=(1000 ms, 10), b=(2000 ms, 20) and t=1250: 10 + 10 ×
            // 0.25 = 12.5.
            retVal = aDbl + ((double) (bDbl-aDbl)) * 
                    ((double) (timestamp-aTS)/ (double) (bTS-aTS));
        }
        
        return valueFor(retVal, retQual, timestamp, false, true);
    }
    
    protected static class DiscreteInterpolator extends Interpolator {
        protected DiscreteInterpolator() {
            super();
        }

        /* (non-Javadoc)
         * @see com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator#needsDoubles()
         */
        @Override
        protected boolean needsDoubles() {
            return false;
        }

        /* (non-Javadoc)
         * @see com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator#interpolate(long)
         */
        @Override
        protected ProcessedValue interpolate(long timestamp) {
            return interpolateDiscrete(timestamp);
        }
    }
    
    protected static class AnalogInterpolator extends Interpolator {
        protected AnalogInterpolator() {
           super();
        }

        /* (non-Javadoc)
         * @see com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator#needsDoubles()
         */
        @Override
        protected boolean needsDoubles() {
            return true;
        }
        
        /* (non-Javadoc)
         * @see com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator#interpolate(long)
         */
        @Override
        protected ProcessedValue interpolate(long timestamp) {
            return interpolateLinear(timestamp);
        }
    }
}
