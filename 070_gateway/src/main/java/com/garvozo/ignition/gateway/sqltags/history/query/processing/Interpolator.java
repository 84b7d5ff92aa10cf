/*
 * Interpolates one tag's history at times that must be asked in increasing order. update appends
 * raw points in time order, first dropping any stored point at or after the newcomer. getValueAt
 * walks the buffer forward to find the last point at or before the request (a) and the first point
 * after it (b), and caches that pair until a request passes b. An exact hit returns the stored
 * point; otherwise the subclass picked by a factory fills the gap, the discrete one holding a's
 * value and the analog one drawing a straight line from a to b.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.LinkedList;

public abstract class Interpolator {

    /**
     * Pending points in strictly increasing time order, because update trims every point not older
     * than the one it appends; getValueAt consumes from the head but puts the bracket start back.
     */
    private final LinkedList<QualifiedValue> values = new LinkedList<>();
    /**
     * Latest accepted request time; getValueAt rejects anything earlier, and update may move it
     * back.
     */
    long lastTimestamp = 0;
    /**
     * Cached bracketing pair: a is the last point at or before the latest request and b the first
     * after it, with aNull/bNull set when either is absent.
     */
    boolean aNull = true,
            bNull = true;
    Object  aVal,
            bVal;
    QualityCode aQual, bQual;

    long aTS,
            bTS;
    /**
     * Numeric forms of aVal and bVal, filled only when needsDoubles is true and otherwise left at
     * 0.
     */
    double  aDbl,
            bDbl;


    public static Interpolator createDiscreteInterpolator() {
        return new DiscreteInterpolator();
    }

    public static Interpolator createAnalogInterpolator() {
        return new AnalogInterpolator();
    }


    public void update(QualifiedValue value) throws IllegalArgumentException {
        if(!values.isEmpty() && values.peekLast().getTimestamp().getTime() >= value.getTimestamp().getTime()){
            // The cached following point may be among the removed ones, so the bracketing pair is
            // rebuilt on the next request.
            bNull = true;
            while(!values.isEmpty() && values.peekLast().getTimestamp().getTime() >= value.getTimestamp().getTime()){
                values.removeLast();
                // Rewinds the request cursor so earlier times can be asked again after the
                // replaced data; it never moves past the last request.
                lastTimestamp = Math.min(lastTimestamp, values.isEmpty() ? 0 : values.peekLast().getTimestamp().getTime());
            }

        }
        /*
         * When stale data arrives without a value, keep the last value and change just the quality code,
         * so that the interpolated chart is retained.
         */
        if(QualityCode.Bad_Stale.equals(value.getQuality()) && !values.isEmpty() && value.getValue() ==null){
            QualifiedValue lastVal = values.getLast();
            value = new BasicQualifiedValue(lastVal.getValue(), QualityCode.Bad_Stale, value.getTimestamp());
        }
        values.add(value);
    }


    public ProcessedValue getValueAt(long timestamp) throws IllegalArgumentException {

        if (timestamp < lastTimestamp) {
            throw new IllegalArgumentException(
                String.format("Requested timestamp is previous to an already requested time. All requests " +
                        "must go forward in time. Received '%s' after '%s'", timestamp, lastTimestamp));
        }

        // A time later than the wall clock gives an Uncertain, interpolated null value; it returns
        // before the cursor moves, so it does not block later requests for earlier times.
        if(timestamp > System.currentTimeMillis()){
            return new ProcessedValue(null, QualityCode.Uncertain, timestamp, true);
        }

        lastTimestamp = timestamp;

        QualifiedValue a = null, b = null;

        // The cached pair is reused while the request stays at or before bTS, and rebuilt when
        // either side is missing or the request has passed b. With points at 100, 200 and 300 and
        // a request at 250, the loop polls 100 and 200, stops on seeing 300, and leaves a=200,
        // b=300.
        if(aNull || bNull || timestamp > bTS) {
            while (!values.isEmpty() && values.peek().getTimestamp().getTime() <= timestamp) {
                a = values.poll();
                if (values.isEmpty()) {
                    break;
                }
                if (values.peek().getTimestamp().getTime() > timestamp) {
                    b = values.peek();
                    break;
                }
            }

            if(a != null) {
                // The bracket start goes back on the head so it can open the next bracket; only
                // points strictly before a are dropped for good.
                values.addFirst(a);
            }

            aNull = a == null;
            aVal = aNull ? null : a.getValue();
            aQual = aNull ? null : a.getQuality();
            aTS = aNull ? 0 : a.getTimestamp().getTime();
            aDbl = (!aNull && needsDoubles()) ? TypeUtilities.toDouble(aVal).doubleValue() : 0;

            bNull = b == null;
            bVal = bNull ? null : b.getValue();
            bQual = bNull ? null : b.getQuality();
            bTS = bNull ? 0 : b.getTimestamp().getTime();
            bDbl = (!bNull && needsDoubles()) ? TypeUtilities.toDouble(bVal).doubleValue() : 0;
        }

        // A stored point exactly at the requested time is returned as it is and flagged as not
        // interpolated.
        if(!aNull && aTS == timestamp){
            return valueFor(aVal, aQual, aTS, false, false);
        }

        if(!bNull && bTS == timestamp){
            return valueFor(bVal, bQual, bTS, false, false);
        }


        return interpolate(timestamp);
    }

    protected ProcessedValue valueFor(Object value, QualityCode qual, long ts, boolean provisional) {
        return valueFor(value, qual, ts, provisional, true);
    }

    /**
     * Quality is capped with worstOf at Good_Provisional when provisional is set, else at Good.
     */
    protected ProcessedValue valueFor(Object value, QualityCode qual, long ts, boolean provisional, boolean interpolated){
        return new ProcessedValue(
                value,
                QualityCode.worstOf(qual, provisional ? QualityCode.Good_Provisional : QualityCode.Good),
                ts,
                interpolated
        );
    }

    protected abstract boolean needsDoubles();
    protected abstract ProcessedValue interpolate(final long timestamp);

    protected ProcessedValue interpolateDiscrete(final long timestamp) {
        // Holds a's value at the requested time, or returns null without a; the result is
        // provisional when no later point exists yet or that point is itself provisional.
        return aNull ? null : valueFor(aVal, aQual, timestamp, bNull || QualityCode.Good_Provisional.equals(bQual));
    }

    protected ProcessedValue interpolateLinear(final long timestamp) {

        if(aNull){
            return null;
        }

        // With no following point, or one of non-good quality, a's value is held; only the
        // missing-b case is marked provisional.
        if(bNull || !bQual.isGood()){
            return valueFor(aVal, aQual, timestamp, bNull);
        }

        Object retVal = bVal;
        // Points at most 1 ms apart yield b's value rather than a line. Otherwise, for a=10 at
        // 1000 and b=20 at 2000, a request at 1250 gives 10 + 10 * 250 / 1000 = 12.5.
        if((bTS - aTS) > 1) {
            retVal = aDbl + ((bDbl - aDbl) * ((double) (timestamp - aTS) / (double) (bTS - aTS)));
        }

        // A provisional b caps a's quality at Good_Provisional; otherwise a's quality carries
        // through.
        QualityCode retQual = QualityCode.Good_Provisional.equals(bQual) ?
                QualityCode.worstOf(aQual, QualityCode.Good_Provisional) : aQual;

        return valueFor(retVal, retQual, timestamp, false, true);
    }

    protected static class DiscreteInterpolator extends Interpolator {

        @Override
        protected boolean needsDoubles() {
            return false;
        }

        @Override
        protected ProcessedValue interpolate(final long timestamp) {
            return interpolateDiscrete(timestamp);
        }

    }

    protected static class AnalogInterpolator extends Interpolator {

        @Override
        protected boolean needsDoubles() {
            return true;
        }

        @Override
        protected ProcessedValue interpolate(final long timestamp) {
            return interpolateLinear(timestamp);
        }
    }

}
