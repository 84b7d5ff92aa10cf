/*
 * Reduces a stream of timestamped raw values to results for fixed-width time windows. putValue
 * closes the current window through finishUpTo whenever a value lands at or past its end, then
 * hands the value to processValue. processValue tracks the window's entry, exit, minimum and
 * maximum values and a time-weighted average. A closed window emits, all stamped with the window
 * start, flagged entry/min/max/exit values when more than one good averagable value arrived, an
 * averaged value, and a repeat of the last value for a following empty window. Values older than
 * the current window are dropped.
 */
package com.garvozo.ignition.gateway.sqltags.history.processing.processors;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.processing.TagAggregateProcessor;
import com.garvozo.ignition.gateway.sqltags.history.query.RawTagValue;

public class MovingWindowProcessor extends AbstractEmittingProcessor {
    int windowSizeMS;
    long windowAlignment;
    /**
     * Per-window state: entry is the first value processed in the window, exit the latest, and
     * lastDirectValue the latest averagable value, which survives across windows to fill gaps.
     */
    RawTagValue min, max, entry, exit, lastDirectValue = null;
    /**
     * True when the minimum was set after the maximum changed, or neither has been replaced yet;
     * it decides which of the two carries flag 0x20.
     */
    boolean minFirst = true;
    /**
     * Sum of good values in the current window, each weighted by the fraction of the window it
     * covered.
     */
    double runningAvg = 0;
    /**
     * Number last read from a good averagable value; it is weighted over the time until the next
     * value arrives.
     */
    Double lastGoodDbl = null;
    int goodValueCount = 0;
    long curWindowEnd = 0, curWindowStart = 0;
    /**
     * When true, the last value is repeated into every empty window that is skipped; when false,
     * it is repeated into only the first one.
     */
    boolean valuePerWindow = false;

    public MovingWindowProcessor() {

    }


    /**
     * Every processor it creates has the same window size and an alignment of 0.
     */
    public static class MovingWindowProcessFactory implements TagAggregateProcessor.DataProcessorFactory<MovingWindowProcessor> {
        private final int windowSize;

        public MovingWindowProcessFactory(int windowSizeMS) {
            this.windowSize = windowSizeMS;
        }

        public MovingWindowProcessor instantiate() {
            return new MovingWindowProcessor(windowSize);
        }
    }

    public MovingWindowProcessor(int windowSizeMS) {
        configure(windowSizeMS, 0);
    }

    /**
     * An alignment of 0 or less makes putValue adopt the first value's timestamp as the start of
     * the first window.
     */
    public void configure(int windowSizeMS, long windowAlignmentTime) {
        this.windowSizeMS = windowSizeMS;
        this.windowAlignment = windowAlignmentTime;
        curWindowStart = windowAlignment;
    }

    public void putValue(RawTagValue inValue) {
        long inTime = inValue.getTimestamp();

        if (curWindowStart <= 0)
            curWindowStart = inTime;

        // With a 1000 ms window starting at 0, a value at 1000 or later closes the window before
        // it is processed.
        if (inTime >= curWindowStart + windowSizeMS)
            finishUpTo(inTime);

        if (inTime < curWindowStart)
            return;   // values before the current window are ignored.

        processValue(inValue);
    }

    public void flush() throws Exception {

    }

    /**
     * Quality is not checked here; updateAverage skips the number of a bad value but still records
     * its time.
     */
    protected boolean isAveragable(RawTagValue value) {
        return value.getDataType().isNumeric() && value.getValueType() == 0;
    }

    protected void processValue(RawTagValue value) {
        if (entry == null)
            entry = value;

        exit = value;
        // Ties keep the earlier minimum but move the maximum to the newer value, because compare
        // favours the new value for max when they are equal.
        RawTagValue newMin = compare(min, value, true);
        // A later value replacing the minimum puts it after the maximum, and one replacing the
        // maximum puts it before; this decides which of min or max gets flag 0x20.
        if (min != null && newMin != min)
            minFirst = false;
        min = newMin;

        RawTagValue newMax = compare(max, value, false);
        if (max != null && newMax != max)
            minFirst = true;
        max = newMax;

        // Only averagable values reach updateAverage, so goodValueCount counts only good numeric
        // values with value type 0.
        if (isAveragable(value))
            updateAverage(value);
    }

    protected RawTagValue compare(RawTagValue min, RawTagValue other, boolean isMin) {
        // Strings, dates and values of bad quality never become min or max.
        if (other.getDataType() == DataTypeClass.String || other.getDataType() == DataTypeClass.DateTime || !other.getQuality().isGood())
            return min;

        if (min == null)
            return other;

        int cmp = compare(min, other);
        // cmp <= 0 means the current extreme is at most the new value; with a min of 5 and a new
        // value of 3, cmp is positive and 3 is returned.
        if (cmp <= 0)
            return isMin ? min : other;
        else
            return isMin ? other : min;
    }

    protected int compare(RawTagValue a, RawTagValue b) {
        int cmp = 0;
        // Only Integer and Float types are ordered; for any other type the result is 0 and the
        // values count as equal.
        switch (a.getDataType()) {
            case Integer:
                cmp = TypeUtilities.toLong(a.getValue()).compareTo(TypeUtilities.toLong(b.getValue()));
                break;
            case Float:
                cmp = TypeUtilities.toDouble(a.getValue()).compareTo(TypeUtilities.toDouble(b.getValue()));
                break;
        }
        return cmp;
    }

    protected void updateAverage(RawTagValue newValue) {
        Double toUse = null;
        // A null argument means the window is closing, and the last good number then covers the
        // rest of the window.
        if (newValue != null && newValue.getQuality().isGood()) {
            goodValueCount++;
            toUse = TypeUtilities.toDouble(newValue.getValue());
            if (lastGoodDbl == null)
                lastGoodDbl = toUse;
        }

        if (lastGoodDbl != null) {
            long start = Math.max(lastDirectValue == null ? 0 : lastDirectValue.getTimestamp(), curWindowStart);
            // Example with a 1000 ms window starting at 0: 10 at t=200 adds 10*200/1000=2, because
            // the first value is also applied back to the window start; 20 at t=700 adds
            // 10*500/1000=5; closing adds 20*300/1000=6, for an average of 13.
            long end = Math.min(newValue == null ? Long.MAX_VALUE : newValue.getTimestamp(), curWindowStart + windowSizeMS);
            long timeSpan = end - start;
            if (timeSpan > 0) {
                // weight the last good value by the fraction of the window it covered
                double d = windowSizeMS / (double) timeSpan;
                runningAvg += lastGoodDbl / d;
            }
        }

        if (toUse != null)
            lastGoodDbl = toUse;

        // Even a bad value becomes lastDirectValue, so the next span starts at its time.
        if (newValue != null)
            lastDirectValue = newValue;
    }

    protected void finishUpTo(long time) {
        boolean noVal = true;

        // Extremes, entry and exit are emitted only if at least two good averagable values arrived
        // in the window.
        if (goodValueCount > 1) {
            int minFlags = 0x01, maxFlags = 0x02;
            if (entry != null) {
                // An entry equal to min or max is not emitted on its own; flag 0x40 is added to
                // that extreme instead, and flag 0x04 is handled the same way for exit below.
                if (min != null && compare(entry, min) == 0) {
                    minFlags |= 0x40;
                    entry = null;
                } else if (max != null && compare(entry, max) == 0) {
                    maxFlags |= 0x40;
                    entry = null;
                }
            }
            if (exit != null) {
                if (min != null && compare(exit, min) == 0) {
                    minFlags |= 0x4;
                    exit = null;
                } else if (max != null && compare(exit, max) == 0) {
                    maxFlags |= 0x4;
                    exit = null;
                }
            }

            // An entry that matches neither extreme is emitted separately with flag 0x40 alone.
            if (entry != null) {
                emitValue(new RawTagValue(entry, curWindowStart, 0x40));
                noVal = false;
                entry = null;
            }

            if (min != null) {
                if (minFirst)
                    minFlags |= 0x20;
                emitValue(new RawTagValue(min, curWindowStart, minFlags));
                noVal = false;
                min = null;
            }

            if (max != null) {
                if (!minFirst)
                    maxFlags |= 0x20;
                emitValue(new RawTagValue(max, curWindowStart, maxFlags));
                noVal = false;
                max = null;
            }

            if (exit != null) {
                emitValue(new RawTagValue(exit, curWindowStart, 0x04));
                noVal = false;
                exit = null;
            }
        }

        updateAverage(null);  // Add the remainder of the window to the running average.

        // The average is emitted only if an averagable value was seen after the window start; its
        // result is coerced to that value's Java type.
        if (lastGoodDbl != null && lastDirectValue != null && isAveragable(lastDirectValue) && lastDirectValue.getTimestamp() > curWindowStart) {
            RawTagValue directVal = null;

            directVal = new RawTagValue();
            directVal.setDataType(lastDirectValue.getDataType());
            directVal.setTagID(lastDirectValue.getTagID());
            directVal.setTimestamp(curWindowStart);
            directVal.setQuality(DataQuality.GOOD_DATA);
            directVal.setValue(TypeUtilities.coerce(runningAvg, lastDirectValue.getDataType().getJavaType()));

            emitValue(directVal);
            noVal = false;

            // Clearing the carried number stops a bad-quality tail from being averaged into the
            // next window.
            if (!lastDirectValue.getQuality().isGood())   // make sure we can start a fresh window if the time should restart.
                lastGoodDbl = null;
        }


        // do cleanup in preparation for the next round.
        runningAvg = 0;
        // Every per-window field is reset, but lastDirectValue and lastGoodDbl are kept so they
        // can carry into the next window.
        goodValueCount = 0;
        minFirst = true;
        min = null;
        max = null;
        entry = null;
        exit = null;

        // The window moves on here only if something was emitted; otherwise the loop below does
        // the moving.
        if (!noVal)
            curWindowStart += windowSizeMS;

        // Skips whole windows that end by the given time. With a 1000 ms window at 0 and a value
        // at 3500, after emitting, the start moves to 1000; a repeat is emitted at 1000; the start
        // then becomes 2000 and then 3000, where the value lands.
        while (curWindowStart + windowSizeMS <= time) {
            if (lastDirectValue != null) {
                emitValue(new RawTagValue(lastDirectValue, curWindowStart, 0));
                if (!valuePerWindow)
                    lastDirectValue = null;
            }

            curWindowStart += windowSizeMS;
        }
    }
}
