/*
 * Turns raw numeric tag values into scaled ones and back, with optional linear or square-root
 * scaling, clamping, exponential filtering and engineering-limit checks. The configure(Tag)
 * factory reads the tag's scale, clamp and range attributes, picks a scaler through the
 * seven-argument configure, and wraps the result in an EngLimitEnforcer when an engineering limit
 * mode is set. Scaling that would change nothing yields the shared NO_SCALE instance, which passes
 * values through untouched. Double-based scalers convert the value to double, transform it, then
 * coerce it back to the value's original class.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

/**
 * Class that handles scaling and limiting to an ExecutableTag.
 *
 */
public abstract class ValueScaler {
	/**
	 * Shared pass-through instance; isEnabled compares by identity against it, so a no-op case
	 * must return this object rather than a new NonScaler, and an EngLimitEnforcer wrapping it
	 * still counts as enabled.
	 */
	private static ValueScaler NO_SCALE = new NonScaler();

	public boolean isEnabled() {
		return this != NO_SCALE;
	}

	public static ValueScaler configure(Tag tag) {
		// Null or non-numeric tags are never scaled and get no engineering-limit check.
		if (tag == null || !tag.getDataType().isNumeric()) {
			return NO_SCALE;
		}
		ValueScaler vs = configure(
				ScaleMode.getTypeForValue((Integer)tag.getAttribute(TagProp.ScaleMode).getValue()),
				ClampMode.getTypeForValue((Integer)tag.getAttribute(TagProp.ClampMode).getValue()),
				(Double)tag.getAttribute(TagProp.RawLow).getValue(),
				(Double)tag.getAttribute(TagProp.RawHigh).getValue(),
				(Double)tag.getAttribute(TagProp.ScaledLow).getValue(),
				(Double)tag.getAttribute(TagProp.ScaledHigh).getValue(),
				(Double)tag.getAttribute(TagProp.ScaleFactor).getValue());
		// Engineering limits are checked around whatever scaler was chosen above, including
		// NO_SCALE.
		ClampMode engClamp = ClampMode.getTypeForValue((Integer)tag.getAttribute(TagProp.EngLimitMode).getValue());
		if (engClamp != ClampMode.No_Clamp) {
			vs = new EngLimitEnforcer(engClamp, (Double)tag.getAttribute(TagProp.EngLow).getValue(),
					(Double)tag.getAttribute(TagProp.EngHigh).getValue(), vs);
		}
		return vs;
	}

	public static ValueScaler configure(ScaleMode mode, ClampMode clamp, Double rawLow,
			Double rawHigh, Double scaledLow, Double scaledHigh, Double scaleFactor) {
		ValueScaler ret;
		boolean noScale = false;
		noScale = (mode == ScaleMode.Off);
		// The exponential filter ignores the raw and scaled ranges and the clamp; a null or zero
		// factor disables it.
		if (mode == ScaleMode.ExponentialFilter) {
			if (scaleFactor == null || scaleFactor == 0) {
				ret = NO_SCALE;
			} else {
				ret = new ExponentialFilterScaler(scaleFactor.doubleValue());
			}
		} else {
			// Other modes become a no-op when the ranges map onto themselves with no clamping;
			// square root is kept because it changes values even over identical ranges.
			noScale |= (rawLow == scaledLow && rawHigh == scaledHigh && clamp == ClampMode.No_Clamp
					&& mode != ScaleMode.SquareRoot);
			if (noScale) {
				ret = NO_SCALE;
			} else {
				ret = new StandardScaler(mode, clamp, rawLow, rawHigh, scaledLow, scaledHigh);
			}
		}
		return ret;
	}

	public abstract TagValue scale(TagValue v);

	public abstract TagValue deScale(TagValue v);

	protected static class NonScaler extends ValueScaler {
		@Override
		public TagValue scale(TagValue v) {
			return v;
		}

		@Override
		public TagValue deScale(TagValue v) {
			return v;
		}
	}

	protected abstract static class AbstractDoubleScaler extends ValueScaler {
		@Override
		public TagValue scale(TagValue v) {
			if (v != null) {
				// Bad-quality values pass through unchanged when the subclass accepts only good
				// quality.
				if (v.getQuality().isGood() || !onlyGoodQuality()) {
					Object rawValue = v.getValue();
					// A null value is treated as Double for the result type; otherwise the result
					// keeps the incoming value's class, with quality and timestamp carried over.
					Class<?> destType = rawValue == null ? Double.class : rawValue.getClass();
					return new BasicTagValue(coerceOrRound(scale(TypeUtilities.toDouble(rawValue)), destType),
							DataQuality.getQualityFor(v.getQuality()), v.getTimestamp());
				}
			}
			return v;
		}

		@Override
		public TagValue deScale(TagValue v) {
			if (v != null) {
				if (v.getQuality().isGood() || !onlyGoodQuality()) {
					Object rawValue = v.getValue();
					Class<?> destType = rawValue == null ? Double.class : rawValue.getClass();
					return new BasicTagValue(coerceOrRound(deScale(TypeUtilities.toDouble(rawValue)), destType),
							DataQuality.getQualityFor(v.getQuality()), v.getTimestamp());
				}
			}
			return v;
		}

		protected Object coerceOrRound(Double value, Class<?> destType) {
			Object intermediate = value;
			// Integral and boolean targets are rounded first, e.g. 2.6 becomes 3 before coercion
			// to Integer.
			if (destType == Integer.class || destType == Long.class
					|| destType == Short.class || destType == Boolean.class) {
				intermediate = Math.round(value);
			}
			return TypeUtilities.coerce(intermediate, destType);
		}

		protected abstract double scale(double v);

		protected abstract double deScale(double v);

		protected abstract boolean onlyGoodQuality();
	}

	protected static class StandardScaler extends AbstractDoubleScaler {
		private final double rawLow;

		private final double rawHigh;

		private final double scaledLow;

		private final double scaledHigh;
		private ScaleMode mode = ScaleMode.Off;

		private final ClampMode clamp;

		private final boolean noScale = true;

		public StandardScaler(ScaleMode mode, ClampMode clamp, Double rawLow,
				Double rawHigh, Double scaledLow, Double scaledHigh) {
			this.mode = mode;
			this.clamp = clamp;
			this.rawLow = rawLow.doubleValue();
			this.rawHigh = rawHigh.doubleValue();
			this.scaledLow = scaledLow.doubleValue();
			this.scaledHigh = scaledHigh.doubleValue();
		}

		@Override
		protected boolean onlyGoodQuality() {
			return false;
		}

		/**
		 * Maps v linearly from rawLow..rawHigh onto scaledLow..scaledHigh, e.g. raw 0..100 to
		 * scaled 0..10 turns 50 into 5; square-root mode takes the root of the fraction first, so
		 * 25 gives sqrt(0.25) = 0.5 and also 5.
		 */
		protected double scale(double v) {
			double X = v;
			double dS = scaledHigh - scaledLow;
			double dR = rawHigh - rawLow;
			// A zero-width range cannot be divided by, so the value is only shifted by the offset
			// between the low ends.
			if (dS == 0 || dR == 0 ) {
				X += (scaledLow-rawLow);
			} else {
				double dRX = X - rawLow;
				double alph = dRX / dR;
				if (mode == ScaleMode.SquareRoot) {
					alph = Math.sqrt(alph);
				}
				X = alph * dS + scaledLow;
			}
			// Clamping applies to the scaled output and only on the sides the clamp mode names.
			if (clamp == ClampMode.Clamp_Low || clamp == ClampMode.Clamp_Both) {
				if (X < scaledLow) {
					X = scaledLow;
				}
			}
			if (clamp == ClampMode.Clamp_High || clamp == ClampMode.Clamp_Both) {
				if (X > scaledHigh) {
					X = scaledHigh;
				}
			}
			return X;
		}

		/**
		 * Inverse of scale: clamps the incoming scaled value first, then maps it back to the raw
		 * range; square-root mode squares the fraction, so scaled 5 over 0..10 gives 0.25 of raw
		 * 0..100, i.e. 25.
		 */
		protected double deScale(double v) {
			double Xs = v;
			double dS = scaledHigh - scaledLow;
			double dR = rawHigh - rawLow;

			if (clamp == ClampMode.Clamp_Low || clamp == ClampMode.Clamp_Both) {
				if (Xs < scaledLow) {
					Xs = scaledLow;
				}
			}
			if (clamp == ClampMode.Clamp_High || clamp == ClampMode.Clamp_Both) {
				if (Xs > scaledHigh) {
					Xs = scaledHigh;
				}
			}
			if (dS == 0 || dR == 0) {
				Xs -= (scaledLow-rawLow);
			} else {
				double dSX = Xs - scaledLow;
				double alph = dSX / dS;
				if (mode == ScaleMode.SquareRoot) {
					alph = Math.pow(alph, 2);
				}
				Xs = alph * dR + rawLow;
			}
			return Xs;
		}
	}

	protected static class ExponentialFilterScaler extends AbstractDoubleScaler {
		Double lastVal = null;

		double factor;

		public ExponentialFilterScaler(double factor) {
			this.factor = factor;
		}

		@Override
		protected boolean onlyGoodQuality() {
			return true;
		}

		/**
		 * Computes lastVal = (1 - factor) * lastVal + factor * v, with the first value seeding the
		 * state unchanged; factor 0.5, last value 10 and input 20 give 15. Values from every
		 * caller of this instance blend into the same state.
		 */
		@Override
		protected double scale(double v) {
			if (this.lastVal == null) {
				this.lastVal = v;
				return v;
			}
			this.lastVal = (1-this.factor) * this.lastVal + this.factor * v;
			return this.lastVal;
		}

		/**
		 * Writes are not de-filtered: descaling returns the value as given.
		 */
		@Override
		public TagValue deScale(TagValue v) {
			return v;
		}

		@Override
		protected double deScale(double v) {
			return v;
		}
	}

	protected static class EngLimitEnforcer extends ValueScaler {
		ValueScaler internal;

		ClampMode mode;

		double low,high;


		public EngLimitEnforcer(ClampMode mode, double low, double high, ValueScaler scaler) {
			this.internal = scaler;
			this.mode = mode;
			this.low = low;
			this.high = high;
		}

		/**
		 * Checks only good-quality values; one outside the limits named by the mode keeps its
		 * value and timestamp but gets OPC_LIMIT_EXCEEDED quality, e.g. -1 with Clamp_Low and low
		 * 0.
		 */
		protected TagValue checkBounds(TagValue v) {
			if (v != null && v.getQuality().isGood()) {
				double dV = TypeUtilities.toDouble(v.getValue());
				boolean isOK = true;
				if (mode == ClampMode.Clamp_Low || mode == ClampMode.Clamp_Both) {
					isOK = dV >= low;
				}
				if (mode == ClampMode.Clamp_High || mode == ClampMode.Clamp_Both) {
					isOK &= dV <= high;
				}
				if (!isOK) {
					v = new BasicTagValue(v.getValue(), DataQuality.OPC_LIMIT_EXCEEDED, v.getTimestamp());
				}
			}
			return v;
		}

		@Override
		public TagValue scale(TagValue v) {
			// Scaling runs the inner scaler before the check and deScale checks before descaling,
			// so limits are always tested on the scaled side.
			v = internal == null ? v : internal.scale(v);
			return checkBounds(v);
		}

		@Override
		public TagValue deScale(TagValue v) {
			v = checkBounds(v);
			return internal == null ? v : internal.deScale(v);
		}

	}
}
