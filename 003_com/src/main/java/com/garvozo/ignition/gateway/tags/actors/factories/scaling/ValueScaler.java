/*
 * Converts tag values between raw and scaled form: scale runs on values read in, and deScale turns
 * a written value back to raw. configure reads the tag's properties and builds a chain. At its
 * core is a base scaler chosen by scale mode: range mapping with an optional square root, an
 * exponential filter, bit inversion, or the pass-through singleton. An engineering-limit check may
 * wrap that base, and an array wrapper may wrap the whole chain and apply it to each element.
 * Stateful scalers are duplicated through copy so each array element keeps its own state, while
 * stateless ones share one instance.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scaling;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public abstract class ValueScaler {


    /**
     * Returns the shared pass-through singleton, for which isEnabled is false.
     */
    public static ValueScaler noScale() {
        return NonScaler.INSTANCE;
    }

    public static ValueScaler configure(PropertySet tagConfig) {

        // A null config, or a data type whose component type is not numeric, yields the
        // pass-through scaler below.
        DataType dt = tagConfig == null ? null : tagConfig.getOrDefault(WellKnownTagProps.DataType);

        // Return if the tag configuration can't be used.
        if (dt == null || !dt.getComponentDataType().getTypeClass().isNumeric()) {
            return NonScaler.INSTANCE;
        }

        ValueScaler vs;

        ScaleMode mode = tagConfig.getOrDefault(WellKnownTagProps.ScaleMode);
        vs = configure(mode,
            tagConfig.getOrDefault(WellKnownTagProps.ClampMode),
            tagConfig.getOrDefault(WellKnownTagProps.RawLow),
            tagConfig.getOrDefault(WellKnownTagProps.RawHigh),
            tagConfig.getOrDefault(WellKnownTagProps.ScaledLow),
            tagConfig.getOrDefault(WellKnownTagProps.ScaledHigh),
            tagConfig.getOrDefault(WellKnownTagProps.ScaleFactor)
        );

        // Add an engineering limit enforcer if one is required.
        ClampMode engClamp = tagConfig.getOrDefault(WellKnownTagProps.EngLimitMode);
        // Any clamp mode other than No_Clamp adds the limit check around the base scaler, so it
        // tests values after scaling and before de-scaling.
        if (engClamp != ClampMode.No_Clamp) {
            vs = new EngLimitEnforcer(
                engClamp,
                tagConfig.getOrDefault(WellKnownTagProps.EngLow),
                tagConfig.getOrDefault(WellKnownTagProps.EngHigh),
                vs
            );
        }

        // Wrap with a dealer for arrays.
        if (dt.isArray()) {
            // Added last so it is outermost, and for an array tag each element goes through the
            // whole chain, including the limit check.
            vs = new ArrayScalar(vs);
        }

        return vs;
    }

    /**
     * Picks the base scaler from the scale mode. ExponentialFilter with a null or zero factor
     * gives the pass-through singleton. So does a range mapping onto itself without clamping: raw
     * 0..100 to scaled 0..100 with No_Clamp builds nothing. SquareRoot is never treated as
     * identity, since the root bends the curve even over equal ranges.
     */
    public static ValueScaler configure(ScaleMode mode,
                                        ClampMode clamp,
                                        Double rawLow, Double rawHigh,
                                        Double scaledLow, Double scaledHigh,
                                        Double scaleFactor) {

        ValueScaler ret;
        boolean noScale = false;

        // Off forces the pass-through result in the final branch below.
        noScale = (mode == ScaleMode.Off);

        if (mode == ScaleMode.ExponentialFilter) {

            // With a zero factor each update would be 1 times the last value plus 0 times the new
            // one, so the output would never move past the first value.
            if (scaleFactor != null && scaleFactor != 0d) {
                ret = new ExponentialFilterScaler(scaleFactor);
            } else {
                ret = NonScaler.INSTANCE;
            }
        } else if (mode == ScaleMode.BitInversion) {
            // Shared singleton, since inversion keeps no state.
            ret = BitInversionScalar.INSTANCE;
        } else {

            // In linear mode, equal raw and scaled ranges with no clamping give the identity map, so
            // no scaler is built.
            noScale |= (Objects.equals(rawLow, scaledLow) && Objects.equals(rawHigh, scaledHigh)
                && clamp == ClampMode.No_Clamp && mode != ScaleMode.SquareRoot);

            if (noScale) {
                ret = NonScaler.INSTANCE;
            } else {
                ret = new StandardScaler(mode, clamp, rawLow, rawHigh, scaledLow, scaledHigh);
            }
        }

        return ret;
    }

    /**
     * Compares by identity with the pass-through singleton, so any wrapper, even one around the
     * pass-through, counts as enabled.
     */
    public boolean isEnabled() {
        return this != NonScaler.INSTANCE;
    }

    /**
     * Converts a value read from the source into the value the tag shows.
     */
    public abstract QualifiedValue scale(QualifiedValue pre);

    /**
     * Inverse of scale, applied to values being written so the source receives raw units.
     */
    public abstract QualifiedValue deScale(QualifiedValue post);

    /**
     * Returns a scaler with its own state; stateless scalers return themselves.
     */
    protected ValueScaler copy() {
        return this;
    }

    /**
     * Pass-through used whenever no conversion applies; the private constructor keeps it a
     * singleton so isEnabled can test identity.
     */
    protected static class NonScaler extends ValueScaler {

        private static final NonScaler INSTANCE = new NonScaler();

        private NonScaler() {

        }

        @Override
        public QualifiedValue scale(QualifiedValue v) {
            return v;
        }

        @Override
        public QualifiedValue deScale(QualifiedValue v) {
            return v;
        }

    }

    protected static class BitInversionScalar extends ValueScaler {

        private static final BitInversionScalar INSTANCE = new BitInversionScalar();

        private BitInversionScalar() {

        }

        @Override
        public QualifiedValue scale(QualifiedValue v) {

            return v == null || v.getValue() == null ? v : flip(v);
        }

        @Override
        public QualifiedValue deScale(QualifiedValue v) {

            return v == null || v.getValue() == null ? v : flip(v);
        }

        /**
         * Booleans are negated. Every other value is converted to long, bit-complemented and
         * coerced back to the input's own class, so Integer 5 becomes ~5 = -6. For integers and
         * booleans, applying it twice restores the value, which lets scale and deScale share it.
         */
        protected QualifiedValue flip(QualifiedValue v) {

            Object rawV = v.getValue();
            Object flipped;

            if (TypeUtilities.isBoolean(rawV.getClass())) {
                flipped = !(Boolean) rawV;
            } else {
                Long intVal = TypeUtilities.toLong(v.getValue());
                flipped = ~intVal;
            }

            return new BasicQualifiedValue(
                TypeUtilities.coerce(flipped, v.getValue().getClass()),
                v.getQuality(),
                v.getTimestamp()
            );
        }
    }

    /**
     * Base for scalers that compute on doubles. It unwraps the value, converts it to double and
     * applies the subclass's numeric scale or deScale. The result goes back into the input's own
     * boxed type with the original quality and timestamp.
     */
    abstract static protected class AbstractDoubleScaler extends ValueScaler {

        @Override
        public QualifiedValue scale(QualifiedValue v) {

            // Null values pass through; bad-quality values pass through untouched only when the
            // subclass asks for good quality alone.
            if (v == null || v.getValue() == null || (!v.getQuality().isGood() && onlyGoodQuality())) {
                return v;
            }

            Object rawValue = v.getValue();
            // The runtime class of the input sets the output type, so an Integer value stays
            // Integer after scaling.
            Class destType = rawValue.getClass();

            return new BasicQualifiedValue(
                coerceOrRound(scale(TypeUtilities.toDouble(rawValue)), destType),
                v.getQuality(),
                v.getTimestamp()
            );

        }

        @Override
        public QualifiedValue deScale(QualifiedValue v) {

            if (v == null || v.getValue() == null || (!v.getQuality().isGood() && onlyGoodQuality())) {
                return v;
            }

            Object rawValue = v.getValue();
            Class destType = rawValue.getClass();

            return new BasicQualifiedValue(
                coerceOrRound(deScale(TypeUtilities.toDouble(rawValue)), destType),
                v.getQuality(),
                v.getTimestamp()
            );

        }

        /**
         * Integer, Long, Short and Boolean targets are first rounded to the nearest whole number,
         * so 2.6 becomes 3 for an Integer tag; other types get the double as is.
         */
        protected Object coerceOrRound(Double number, Class destType) {

            Object intermediate = number;
            if (destType == Integer.class || destType == Long.class
                || destType == Short.class || destType == Boolean.class) {
                intermediate = Math.round(number);
            }

            return TypeUtilities.coerce(intermediate, destType);
        }

        abstract protected double scale(double input);

        abstract protected double deScale(double scaled);

        abstract protected boolean onlyGoodQuality();

    }

    /**
     * Maps the raw range rawLow..rawHigh linearly onto scaledLow..scaledHigh, with an optional
     * square root on the normalized position and optional clamping to the scaled range.
     */
    static protected class StandardScaler extends AbstractDoubleScaler {

        private final double rawLow, rawHigh, scaledLow, scaledHigh;
        private final ClampMode clamp;
        private final boolean  noScale = true;
        private       ScaleMode mode   = ScaleMode.Off;

        public StandardScaler(ScaleMode mode, ClampMode clamp, Double rawLow, Double rawHigh, Double scaledLow, Double scaledHigh) {
            this.mode = mode;
            this.clamp = clamp;
            this.rawLow = rawLow;
            this.rawHigh = rawHigh;
            this.scaledLow = scaledLow;
            this.scaledHigh = scaledHigh;

        }

        @Override
        protected boolean onlyGoodQuality() {
            // Values of any quality are scaled.
            return false;
        }

        @Override
        protected double scale(double v) {

            double x = v;

            double dS = scaledHigh - scaledLow;
            double dR = rawHigh - rawLow;

            // A zero-width range on either side can't be divided, so the value is only shifted by
            // the low-end offset: raw 4..4 with scaledLow 10 turns 7 into 13.
            if (dS == 0 || dR == 0) {
                x += (scaledLow - rawLow);
            } else {

                double dRX = x - rawLow;
                // Position within the raw range: raw 0..100 with v 50 gives 0.5, which on scaled
                // 0..10 becomes 5. With SquareRoot, v 25 gives 0.25, root 0.5, also 5.
                double alph = dRX / dR;

                if (mode == ScaleMode.SquareRoot)
                    alph = Math.sqrt(alph);

                x = alph * dS + scaledLow;
            }

            // Clamping is applied after mapping and only against the scaled bounds.
            if ((clamp == ClampMode.Clamp_Low || clamp == ClampMode.Clamp_Both) && x < scaledLow)
                x = scaledLow;
            if ((clamp == ClampMode.Clamp_High || clamp == ClampMode.Clamp_Both) && x > scaledHigh)
                x = scaledHigh;
            return x;
        }

        @Override
        protected double deScale(double v) {

            double xS = v;

            double dS = scaledHigh - scaledLow;
            double dR = rawHigh - rawLow;

            // Clamping comes first on the way back, so a written value outside the scaled range is
            // pulled to its edge before conversion. With Clamp_High, 12 on scaled 0..10 becomes 10
            // and then raw 100.
            if ((clamp == ClampMode.Clamp_Low || clamp == ClampMode.Clamp_Both) && xS < scaledLow)
                xS = scaledLow;
            if ((clamp == ClampMode.Clamp_High || clamp == ClampMode.Clamp_Both) && xS > scaledHigh)
                xS = scaledHigh;

            if (dS == 0 || dR == 0) {
                xS -= (scaledLow - rawLow);
            } else {

                double dSX = xS - scaledLow;
                double alph = dSX / dS;

                // Squaring undoes the root taken in scale: scaled 5 on 0..10 gives 0.5, squared
                // 0.25, which is raw 25 on 0..100.
                if (mode == ScaleMode.SquareRoot)
                    alph = Math.pow(alph, 2);

                xS = alph * dR + rawLow;
            }

            return xS;
        }

    }


    /**
     * Smooths incoming values with an exponential moving average. The previous output is kept in
     * lastVal, so each instance serves one value stream, and copy builds a fresh filter.
     */
    static protected class ExponentialFilterScaler extends AbstractDoubleScaler {

        Double lastVal = null;
        double factor;

        public ExponentialFilterScaler(double factor) {
            this.factor = factor;
        }

        @Override
        protected ValueScaler copy() {
            return new ExponentialFilterScaler(factor);
        }

        @Override
        protected boolean onlyGoodQuality() {
            // Bad-quality values bypass the filter and leave lastVal unchanged.
            return true;
        }

        @Override
        protected double scale(double v) {

            if (lastVal == null) {
                // the first value seeds the filter and passes through unchanged.
                lastVal = v;
                return v;
            }

            // The new value weighs the sample by factor and the history by 1 - factor: factor
            // 0.25, last 10 and input 20 give 0.75*10 + 0.25*20 = 12.5.
            lastVal = ((1 - factor) * lastVal) + (factor * v);
            return lastVal;
        }

        /**
         * Overrides the base class so writes are returned unchanged without any unwrapping or
         * coercion.
         */
        @Override
        public QualifiedValue deScale(QualifiedValue v) {
            // Do nothing.
            return v;
        }

        @Override
        protected double deScale(double v) {
            // Do nothing.
            return v;
        }
    }

    /**
     * Wraps an optional inner scaler and checks values against engineering low and high limits
     * through the clamp mode's checkBounds.
     */
    static protected class EngLimitEnforcer extends ValueScaler {

        ValueScaler internal;

        ClampMode mode;
        double    low;
        double    high;

        public EngLimitEnforcer(ClampMode mode, double lowEng, double highEng, ValueScaler internalScalar) {
            this.internal = internalScalar;
            this.mode = mode;
            this.low = lowEng;
            this.high = highEng;
        }

        @Override
        protected ValueScaler copy() {
            // Copies the inner scaler too, so a stateful inner filter gets its own history per
            // array element.
            return new EngLimitEnforcer(mode, low, high, internal == null ? null : internal.copy());
        }

        protected QualifiedValue checkBounds(QualifiedValue v) {
            return mode.checkBounds(v, low, high);
        }

        @Override
        public QualifiedValue scale(QualifiedValue v) {
            // The check runs on the scaled result, since the limits are in engineering units.
            v = internal == null ? v : internal.scale(v);
            return checkBounds(v);
        }

        /**
         * On writes the limits are checked on the engineering-unit value before the inner scaler
         * converts it to raw.
         */
        @Override
        public QualifiedValue deScale(QualifiedValue v) {
            // Ensure we don't send a write that is out-of range.
            v = internal == null ? v : internal.deScale(checkBounds(v));
            return v;
        }
    }

    /**
     * Applies a per-element scaler to each item of an array value; non-array values go straight to
     * the element scaler.
     */
    static protected class ArrayScalar extends ValueScaler {

        ValueScaler elementScalar;

        /**
         * One scaler per array index, created on demand by copying elementScalar, so filter
         * history stays with its index across updates; the list only grows.
         */
        private final List<ValueScaler> elementScalars = new ArrayList<>();

        public ArrayScalar(ValueScaler elementScalar) {
            this.elementScalar = elementScalar;
        }

        private ValueScaler scalerAt(int i) {
            // Fills every index up to i, so a first call with i = 2 makes three copies.
            while (elementScalars.size() <= i) {
                elementScalars.add(elementScalar.copy());
            }
            return elementScalars.get(i);
        }

        protected QualifiedValue execute(QualifiedValue v, Function<QualifiedValue, QualifiedValue> func) {

            // Not an array; apply the function to the value directly.
            if (v == null || v.getValue() == null || !v.getValue().getClass().isArray()) {
                return func.apply(v);
            }

            // Use this value to pass to the internal scaling (pass-through)
            BasicQualifiedValue tempVal = new BasicQualifiedValue(null, v.getQuality(), v.getTimestamp());
            QualityCode resultQuality = v.getQuality();

            Object rawArray = v.getValue();
            // The result array has the same component type and length as the input, so primitive
            // arrays stay primitive.
            Object newArray = Array.newInstance(rawArray.getClass().getComponentType(), Array.getLength(rawArray));

            for (int i = 0; i < Array.getLength(rawArray); i++) {

                tempVal.setValue(Array.get(rawArray, i));

                // The result is read before the holder is reused, which matters because a
                // pass-through scaler returns the holder itself.
                QualifiedValue res = func.apply(tempVal);

                // An element whose quality differs from the array's sets the result quality to the
                // worse of the two.
                if (!res.getQuality().equals(v.getQuality())) {
                    resultQuality = QualityCode.worstOf(res.getQuality(), v.getQuality());
                }

                Array.set(newArray, i, res.getValue());
            }

            return new BasicQualifiedValue(newArray, resultQuality, v.getTimestamp());
        }

        @Override
        public QualifiedValue scale(QualifiedValue v) {
            // A single-cell array serves as a counter the lambda can advance, so the nth element
            // visited uses the scaler for index n.
            int[] index = {0};
            return execute(v, e -> scalerAt(index[0]++).scale(e));
        }

        @Override
        public QualifiedValue deScale(QualifiedValue v) {
            // Writes use the template scaler for every element rather than the per-index copies.
            return execute(v, elementScalar::deScale);
        }
    }
}
