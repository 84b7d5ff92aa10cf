/*
 * Decides whether a new tag value differs from the previous one by enough to count as a change.
 * hasChanged screens out nulls, quality-code changes and scalar/array mismatches itself, then
 * hands same-shaped values either to arrayPassesDeadband, which compares element by element, or
 * straight to the subclass's scalarPassesDeadband rule. The two factories fall back to the shared
 * NO_DEADBAND, which reports any inequality, when a limit could have no effect. Results come back
 * as DeadbandResult objects; scalar outcomes reuse the two shared constants, which carry no
 * indexes.
 */
package com.garvozo.ignition.gateway.tags.evaluation.util;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

public abstract class Deadband implements Diagnosable {
    public static Deadband NO_DEADBAND = new NoDeadband();
    public static final DeadbandResult SCALAR_YES = new DeadbandResult( true );
    public static final DeadbandResult SCALAR_NO = new DeadbandResult( false );
    protected double limit;

    protected Deadband( Double limit ) {
        setLimit( limit );
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit( Double limit ) {
        // A null limit is stored as 0.0, so getLimit never has to handle a missing value.
        this.limit = limit == null ? 0.0D : limit;
    }

    public void sampleDiagnostics( DiagnosticsSample sample ) {
        sample.addInfo( "Limit", limit );
    }

    public DeadbandResult hasChanged( QualifiedValue previous, QualifiedValue current ) {
        if ( previous == null || current == null ) {
            // Exactly one null counts as a change, while two nulls count as no change.
            return ( current == null ) != ( previous == null ) ? SCALAR_YES : SCALAR_NO;
        }

        Object valCur = current.getValue(),
              valPrev = previous.getValue();

        // A quality-code change is a change even when the value is the same, and so is a value
        // appearing or disappearing.
        if ( current.getQuality().getCode() != previous.getQuality().getCode() || ( ( valCur == null ) != ( valPrev == null ) ) ) {
            return SCALAR_YES;
        } else if ( valCur == null || valPrev == null ) {
            // Both values are null and the quality is unchanged, so nothing changed.
            return SCALAR_NO;
        }

        // a scalar paired with an array is a change
        if ( valCur.getClass().isArray() != valPrev.getClass().isArray() ) {
            return SCALAR_YES;
        }
        // if this is an array of some sort treat each element separate from the others, providing the indices to caller if possible
        if ( valCur.getClass().isArray() || valPrev.getClass().isArray() ) {
            return arrayPassesDeadband( valCur, valPrev );
        } else {
            // Arguments go in the order previous, current, which the subclass rules rely on.
            return scalarPassesDeadband( valPrev, valCur ) ? SCALAR_YES : SCALAR_NO;
        }
    }

    /**
     * Plain numbers have no quality and no array form, so only the null rule and the scalar rule
     * apply.
     */
    public DeadbandResult hasChanged( Number previous, Number current ) {
        if ( previous == null || current == null ) {
            return ( current == null ) != ( previous == null ) ? SCALAR_YES : SCALAR_NO;
        } else {
            return scalarPassesDeadband( previous, current ) ? SCALAR_YES : SCALAR_NO;
        }
    }

    protected DeadbandResult arrayPassesDeadband( Object previous, Object current ) {
        int lenA = Array.getLength( previous );
        int lenB = Array.getLength( current );

        int maxLength = Math.max( lenA, lenB );
        int minLength = Math.min( lenA, lenB );

        // either the arrays are the same length or one contains more elements, but up to the max length provided
        // both are the same primitive array, so comparing objects is sufficient
        int[] ndxArray = new int[maxLength];
        int ndxCounter = 0;
        for ( int i = 0; i < minLength; i++ ) {
            if ( scalarPassesDeadband( Array.get( previous, i ), Array.get( current, i ) ) ) {
                ndxArray[ndxCounter++] = i;
            }
        }

        // now assume if we don't have a value for the array, that this second value is not the same as older value
        for ( int i = minLength; i < maxLength; i++ ) {
            // Positions that exist in only one array are always reported as changed.
            ndxArray[ndxCounter++] = i;
        }

        // Indexes are returned only when the count is above zero and below maxLength - 1, and
        // otherwise left null. With length 4, one or two changed positions yield their indexes,
        // while three or four yield null.
        return new DeadbandResult( ndxCounter > 0, ( ndxCounter > 0 && ndxCounter < ( maxLength - 1 ) ) ? Arrays.copyOf( ndxArray, ndxCounter ) : null );
    }

    protected abstract boolean scalarPassesDeadband( Object previous, Object current );

    public static Deadband createAbsolute( double limit, boolean isInteger ) {
        // With integer values any change is at least 1, so a limit below 1 filters nothing and the
        // plain inequality check is used.
        if ( limit == 0.0 || ( isInteger && limit < 1.0 ) ) {
            return NO_DEADBAND;
        } else {
            return isInteger ? new AbsoluteDeadbandInt( limit ) : new AbsoluteDeadbandDouble( limit );
        }
    }

    public static Deadband createPercent( @Nullable Double rangeLow, @Nullable Double rangeHigh, double limit ) {
        if ( limit == 0.0 || rangeLow == null || rangeHigh == null || ( rangeHigh - rangeLow ) == 0.0 ) {
            return NO_DEADBAND;
        } else {
            return new PercentDeadband( limit, rangeLow, rangeHigh );
        }
    }

    protected static class NoDeadband extends Deadband {

        public NoDeadband() {
            super( 0.0D );

        }

        @Override
        protected boolean scalarPassesDeadband( Object previous, Object current ) {
            // Any inequality counts as a change, as judged by TypeUtilities.equals.
            return !TypeUtilities.equals( previous, current );
        }

        @Override
        public String toString() {
            return "no-deadband";
        }
    }

    public static class PercentDeadband extends Deadband {
        double range;

        public PercentDeadband( double limit, double rangeLow, double rangeHigh ) {
            super( limit );
            this.range = rangeHigh - rangeLow;
        }

        @Override
        protected boolean scalarPassesDeadband( Object previous, Object current ) {
            double curRange = Math.abs( TypeUtilities.toDouble( current ) - TypeUtilities.toDouble( previous ) );
            // Example: with a range of 200, a limit of 5, previous 10 and current 20, the result
            // is 10 / 200 * 100 = 5, which is at least 5, so it is a change.
            return ( ( ( curRange / range ) ) * 100.0 ) >= limit;
        }

        @Override
        public void sampleDiagnostics( DiagnosticsSample sample ) {
            super.sampleDiagnostics( sample );
            sample.addInfo( "Range", range );
        }

        @Override
        public String toString() {
            return String.format( "%s[limit=%s, range=%s]", getClass().getSimpleName(), limit, range );
        }
    }

    public static class AbsoluteDeadbandInt extends Deadband {
        public AbsoluteDeadbandInt( double limit ) {
            super( limit );
        }

        @Override
        protected boolean scalarPassesDeadband( Object previous, Object current ) {
            Long p = TypeUtilities.toLong( previous ),
                c = TypeUtilities.toLong( current );
            // The bounds are truncated to long. With p = 10 and limit 2.5, the bounds are 12 and
            // 7, so c = 12 or c = 7 counts as a change.
            return c >= (long) ( p + limit ) || c <= (long) ( p - limit );
        }
    }

    public static class AbsoluteDeadbandDouble extends Deadband {
        public AbsoluteDeadbandDouble( double limit ) {
            super( limit );
        }

        @Override
        protected boolean scalarPassesDeadband( Object previous, Object current ) {
            double p = TypeUtilities.toDouble( previous ),
                c = TypeUtilities.toDouble( current );
            // The bounds are inclusive. With p = 10 and limit 2.5, c = 12.5 is a change and c =
            // 12.4 is not.
            return c >= ( p + limit ) || c <= ( p - limit );
        }
    }

    public static class DeadbandResult {
        boolean changed;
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
        return String.format( "%s[limit=%s]", getClass().getSimpleName(), limit );
    }
}
