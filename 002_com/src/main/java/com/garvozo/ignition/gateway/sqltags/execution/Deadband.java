package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Defines tag value deadbanding and provides functionality for determining if a tag value has passed its deadband.
 * Implementations include absolute deadbanding, percentage of range deadbanding, and no deadbanding (always returns
 * that the value has changed).
 *
 */
public abstract class Deadband {

	/**
	 * Shared instance handed out by both factory methods whenever deadbanding is turned off.
	 */
	public static Deadband NO_DEADBAND = new NoDeadband();

	protected double limit;

	protected Deadband(Double limit) {
		setLimit(limit);
	}

	public double getLimit() {
		return limit;
	}

	public void setLimit(Double limit) {
		// A null limit is stored as 0.
		this.limit = limit == null ? 0 : limit;
	}


	/**
	 * Quality changes and null/non-null transitions count as a change regardless of the limit, so
	 * only two non-null values reach passesDeadband.
	 */
	public boolean hasChanged(QualifiedValue _previous, QualifiedValue _current) {
		if (_previous != null && _current != null) {
			Object valCur = _current.getValue();
			Object valPrev = _previous.getValue();
			if (_current.getQuality() != _previous.getQuality() || ((valCur == null) != (valPrev == null))) {
				return true;
			}

			return passesDeadband(valPrev,valCur);
		} else {
			// With at least one side null, only a transition between null and non-null counts as a
			// change; two nulls do not.
			return (_current == null) != (_previous == null);
		}
	}

	public boolean hasChanged(Number _previous, Number _current) {
		if (_previous != null && _current != null) {
			return passesDeadband(_previous, _current);
		} else {
			return (_current == null) != (_previous == null);
		}
	}

	/**
	 * Determines whether the change from the previous to the current value passes this deadband
	 * @param previous
	 * @param current
	 * @return
	 */
	protected abstract boolean passesDeadband(Object previous, Object current);

	protected static class NoDeadband extends Deadband {

		public NoDeadband() {
			super(0.0);
		}

		@Override
		protected boolean passesDeadband(Object previous, Object current) {
			// With no limit, any difference reported by TypeUtilities.equals counts as a change.
			return !TypeUtilities.equals(previous, current);
		}
	}

	/**
	 * Deadbanding logic for percent range deadbanding
	 *
	 */
	public static class PercentDeadband extends Deadband {
		double range;

		public PercentDeadband(double limit, double rangeLow, double rangeHigh) {
			super(limit);
			this.range = rangeHigh - rangeLow;
		}

		@Override
		protected boolean passesDeadband(Object previous, Object current) {
			double curRange = Math.abs(TypeUtilities.toDouble(current) - TypeUtilities.toDouble(previous));
			// Change as a percent of the span: range 0..200 with a step of 5 gives 2.5, which
			// passes a limit of 2.5 because the test is inclusive.
			return ((curRange / range * 100) >= this.limit);
		}
	}

	/**
	 * Deadbanding logic for absolute deadbanding using integer types (short, byte, etc)
	 *
	 */
	public static class AbsoluteDeadbandInt extends Deadband {
		public AbsoluteDeadbandInt(double limit) {
			super(limit);
		}

		@Override
		protected boolean passesDeadband(Object previous, Object current) {
			Long p = TypeUtilities.toLong(previous);
			Long c = TypeUtilities.toLong(current);
			// Bounds are truncated to long, so a limit of 1.7 around p = 10 passes at c >= 11 or c
			// <= 8.
			return (c >= (long) (p + this.limit) || c <= (long) (p - this.limit));
		}
	}

	/**
	 * Deadbanding logic for absolute deadbanding using floating point types (float, double)
	 *
	 */
	public static class AbsoluteDeadbandDouble extends Deadband {

		public AbsoluteDeadbandDouble(double limit) {
			super(limit);
		}

		@Override
		protected boolean passesDeadband(Object previous, Object current) {
			double p = TypeUtilities.toDouble(previous);
			double c = TypeUtilities.toDouble(current);
			// Inclusive on both sides: with limit 0.5 and p = 1.0, both 1.5 and 0.5 pass.
			return c >= (p + this.limit) || c <= (p - this.limit);
		}
	}

	/**
	 * Method for selecting and creating appropriate Deadband
	 * @param limit
	 * @param isInteger
	 * @return
	 */
	public static Deadband createAbsolute(double limit, boolean isInteger) {
		// A zero limit, or an integer limit below 1, means no deadband.
		if (limit == 0 || (isInteger && limit < 1)) {
			// Integer limits below 1 would truncate to a zero band in AbsoluteDeadbandInt, so they
			// fall back to plain inequality.
			return NO_DEADBAND;
		}
		else {
			return isInteger ?
					new Deadband.AbsoluteDeadbandInt(limit) :
					new Deadband.AbsoluteDeadbandDouble(limit);
		}
	}

	/**
	 * Method for creating an appropriate deadband for the specified rangeLow, rangeHigh, and limit
	 *
	 * @param rangeLow
	 * @param rangeHigh
	 * @param limit
	 * @return
	 */
	public static Deadband createPercent(Double rangeLow, Double rangeHigh, double limit) {
		// A zero span would divide by zero in PercentDeadband, so a missing or empty range gives
		// NO_DEADBAND.
		return
			(limit != 0 && rangeLow != null && rangeHigh != null && (rangeHigh-rangeLow)!=0) ?
			new PercentDeadband(limit, rangeLow, rangeHigh) : NO_DEADBAND;
	}

}
