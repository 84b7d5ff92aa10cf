/*
 * Decides whether a tag value changed enough to be reported, comparing a previous and current
 * QualifiedValue or Number. hasChanged settles the null, quality and array-versus-scalar cases
 * itself and passes each scalar pair to the subclass's scalarPassesDeadband. Arrays are compared
 * element by element through arrayPassesDeadband. The factories createAbsolute and createPercent
 * pick a subclass, or fall back to the shared NO_DEADBAND, which reports any inequality, when the
 * settings would make the band meaningless.
 */
package com.garvozo.ignition.gateway.tags.evaluation.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Handles deadband (where you tell the system not to report value
 * changes that are within a certain bound to avoid receiving what
 * are likely false changes).
 */
public abstract class Deadband {

    /**
     * Shared fallback returned by both factories; its comparison never reads the limit.
     */
    public static Deadband NO_DEADBAND = new NoDeadband();

    /**
     * Shared results with no index list, used for scalar comparisons and for the null and quality
     * shortcuts.
     */
    public static final DeadbandResult SCALAR_YES = new DeadbandResult(true);

    public static final DeadbandResult SCALAR_NO = new DeadbandResult(false);

    protected double limit;

    protected Deadband(Double limit) {
        setLimit(limit);
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(Double limit) {
        // Null is stored as 0, so limit always holds a plain number.
        this.limit = (limit == null) ? 0 : limit;
    }

    /**
     * Tests to see if two values (which can be values of any type)
     * are different such that they pass the deadband criteria.
     *
     * @param previous The previous value
     * @param current The new value
     * @return A DeadbandResult object.
     */
    public DeadbandResult hasChanged(QualifiedValue previous, QualifiedValue current) {
        // Two nulls count as unchanged; exactly one null counts as changed.
        if (previous == null || current == null) {
            boolean prev = previous == null;
            boolean cur = current == null;
            return (prev == cur) ? SCALAR_NO : SCALAR_YES;
        }
        Object valCur = current.getValue();
        Object valPrev = previous.getValue();
        // A change of quality code is reported even when the values are equal, and so is a value
        // going to or from null.
        if ( (current.getQuality().getCode() != previous.getQuality().getCode()) ||
             ((valCur == null) != (valPrev == null)) )
            return SCALAR_YES;
        // Both values are null with the same quality, so there is nothing left to compare.
        if (valCur == null || valPrev == null)
            return SCALAR_NO;

        // A scalar paired with an array is reported as a change; when both sides are arrays,
        // they are read through Array reflection.
        if (valCur.getClass().isArray() != valPrev.getClass().isArray()) {
            return SCALAR_YES;
        }
        if (valCur.getClass().isArray() || valPrev.getClass().isArray()) {
            return arrayPassesDeadband(valCur, valPrev);
        }
        return scalarPassesDeadband(valPrev, valCur) ? SCALAR_YES : SCALAR_NO;
    }

    /**
     * Tests to see that two numbers are different such that they pass
     * the deadband criteria.
     *
     * @param previous The previous number value.
     * @param current The current number value.
     * @return A DeadbandResult object.
     */
    public DeadbandResult hasChanged(Number previous, Number current) {
        if (previous == null || current == null) {
            boolean prev = previous == null;
            boolean cur = current == null;
            return (prev == cur) ? SCALAR_NO : SCALAR_YES;
        }
        return scalarPassesDeadband(previous, current) ? SCALAR_YES : SCALAR_NO;
    }

    /**
     * Compares elements up to the shorter length with scalarPassesDeadband and treats every extra
     * index of the longer array as changed. Indexes are returned only when at least one but fewer
     * than maxLength-1 positions changed: with two length-3 arrays, one differing element gives
     * [i], two differing elements give changed with null indexes, and none gives unchanged.
     */
    protected DeadbandResult arrayPassesDeadband(Object previous, Object current) {
        int lenA = Array.getLength(previous);
        int lenB = Array.getLength(current);
        int maxLength = Math.max(lenA, lenB);
        int minLength = Math.min(lenA, lenB);

        int ndxArray[] = new int[maxLength];
        int ndxCounter = 0;
        for (int i = 0; i < minLength; i++) {
            if (scalarPassesDeadband(Array.get(previous, i), Array.get(current, i))) {
                ndxArray[ndxCounter++] = i;
            }
        }
        for (int i = minLength; i < maxLength; i++) {
            ndxArray[ndxCounter++] = i;
        }

        return new DeadbandResult(ndxCounter > 0,
            (ndxCounter > 0 && ndxCounter < (maxLength - 1)) ? Arrays.copyOf(ndxArray, ndxCounter) : null);
    }

    protected abstract boolean scalarPassesDeadband(Object previous, Object current);

    public static Deadband createAbsolute(double limit, boolean isInteger) {
        // Integer values cannot move by less than 1, so a limit such as 0.5 falls back to
        // reporting any inequality.
        if (limit == 0 || (isInteger && limit < 1)) {
            return NO_DEADBAND;
        } else {
            return isInteger ? new AbsoluteDeadbandInt(limit) : new AbsoluteDeadbandDouble(limit);
        }
    }

    public static Deadband createPercent(@Nullable Double rangeLow, @Nullable Double rangeHigh, double limit) {
        // A percentage cannot be computed without both range ends or with a zero-width range, so
        // any inequality is reported instead.
        if (limit == 0 || rangeLow == null || rangeHigh == null || (rangeHigh - rangeLow) == 0) {
            return NO_DEADBAND;
        } else {
            return new PercentDeadband(limit, rangeLow, rangeHigh);
        }
    }

    protected static class NoDeadband extends Deadband {
        public NoDeadband() {
            super(0.0);
        }

        @Override
        protected boolean scalarPassesDeadband(Object previous, Object current)  {
            return !TypeUtilities.equals(previous, current);
        }

        @Override
        public String toString() {
            return "no-deadband";
        }
    }

    public static class PercentDeadband extends Deadband {
        double range;

        public PercentDeadband(double limit, double rangeLow, double rangeHigh) {
            super(limit);
            this.range = rangeHigh - rangeLow;
        }

        @Override
        protected boolean scalarPassesDeadband(Object previous, Object current) {
            // The change is taken as a percent of the span: with range 0..200 and limit 5, moving
            // from 100 to 110 gives 10/200*100 = 5, which passes.
            double curRange = Math.abs(TypeUtilities.toDouble(current) - TypeUtilities.toDouble(previous));
            return (((curRange / range) * 100.0) >= limit);
        }

        @Override
        public String toString() {
            return String.format("%s[limit=%s, range=%s]", getClass().getSimpleName(), limit, range);
        }

    }

    public static class AbsoluteDeadbandInt extends Deadband {
        public AbsoluteDeadbandInt(double limit) {
            super(limit);
        }

        @Override
        protected boolean scalarPassesDeadband(Object previous, Object current){
            Long p = TypeUtilities.toLong(previous);
            Long c = TypeUtilities.toLong(current);
            // Both bounds are truncated to long: previous 10 with limit 2.5 gives bounds 12 and 7,
            // so 12 or 7 passes but 11 does not.
            return c >= (long)(p + limit) || c <= (long)(p - limit);
        }
    }

    public static class AbsoluteDeadbandDouble extends Deadband {
        public AbsoluteDeadbandDouble(double limit) {
            super(limit);
        }

        @Override
        protected boolean scalarPassesDeadband(Object previous, Object current){
            double p = TypeUtilities.toDouble(previous);
            double c = TypeUtilities.toDouble(current);
            // Reaching the edge of the band counts as a change: previous 1.0 with limit 0.5 passes
            // at 1.5 or at 0.5.
            return c >= p + limit || c <= p - limit;
        }
    }

    public static class DeadbandResult {
        boolean changed;
        /**
         * Positions of changed elements; null for scalar results and in the array cases described
         * at arrayPassesDeadband.
         */
        int[] indexes;

        public DeadbandResult(boolean changed) {
            this.changed = changed;
        }

        public DeadbandResult(boolean changed, int[] indexes) {
            this.changed = changed;
            this.indexes = indexes;
        }

        public boolean isChanged() {
            return changed;
        }

        public int[] getIndexes() {
            return indexes;
        }
    }

    @Override
    public String toString() {
        return String.format("%s[limit=%s]", getClass().getSimpleName(), limit);
    }
}
