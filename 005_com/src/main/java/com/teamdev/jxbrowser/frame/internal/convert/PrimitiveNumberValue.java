package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NUMBER_VALUE;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.internal.reflect.PrimitiveToWrapper;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * This class allows converting JavaScript's number to either
 * {@link Double}, {@link Float}, {@link Long}, {@link Integer}, {@link Short}
 * or {@link Byte} Java-types.
 */
final class PrimitiveNumberValue extends NumberValue {

    /**
     * Insertion order is significant: Double is added first, so it is both the default type and
     * the first match for broad types such as Number.
     */
    private final Map<Class<?>, Function<Double, ?>> destinationTypes;

    PrimitiveNumberValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == NUMBER_VALUE);
        checkArgument(jsValue.getNumberValue()
                             .getValueCase()
                              == com.teamdev.jxbrowser.js.internal.rpc.NumberValue.ValueCase.PRIMITIVE_VALUE);
        // The table is built once from the fixed value, so later conversions never need to recheck
        // the ranges.
        this.destinationTypes = createDestinationTypes();
    }

    private Map<Class<?>, Function<Double, ?>> createDestinationTypes() {
        final Map<Class<?>, Function<Double, ?>> result = new LinkedHashMap<>();
        final double value = jsValue().getNumberValue()
                                      .getPrimitiveValue();

        // The JavaScript's number is convertible to Double anyway.
        result.put(Double.class, num -> num);

        // The JavaScript's number is convertible to float
        // if its value is between -Float.MAX_VALUE and Float.MAX_VALUE.
        // The value has to be identical to Double.
        if (value <= Float.MAX_VALUE && value >= -Float.MAX_VALUE && Double.compare(value, (float) value) == 0) {
            // For example, 0.5 is exactly representable as a float and qualifies; 0.1 changes when
            // narrowed to float, so it does not.
            result.put(Float.class, Double::floatValue);
        }

        // Integral types are available only if the value has no fractional part
        // and fits into the range of the type.
        if (isInteger()) {
            // A NaN value never passes these range tests; infinities are excluded because
            // isInteger is false for them.
            if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
                result.put(Long.class, Double::longValue);
            }
            // For example, 3000000000.0 qualifies as Long but not as Integer, so an int request
            // for it is rejected.
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                result.put(Integer.class, Double::intValue);
            }
            if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
                result.put(Short.class, Double::shortValue);
            }
            if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
                result.put(Byte.class, Double::byteValue);
            }
        }
        return result;
    }

    private boolean isInteger() {
        final Double value = jsValue().getNumberValue()
                                      .getPrimitiveValue();
        // NaN counts as an integer here because Double.compareTo treats NaN as equal to itself;
        // the range checks then exclude it.
        return value.compareTo(Math.floor(value)) == 0;
    }

    @Override
    public List<Class<?>> destinationTypes() {
        // Copied so callers cannot change the conversion table.
        return ImmutableList.copyOf(destinationTypes.keySet());
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        // Widening int.class to Integer.class lets a primitive request reach the Integer entry.
        if (type.isPrimitive()) {
            final PrimitiveToWrapper converter = new PrimitiveToWrapper();
            type = converter.apply(type);
        }
        // The first match in insertion order wins, so a request for Number or Object returns a
        // Double even for whole numbers.
        for (Class<?> destinationType : destinationTypes.keySet()) {
            if (type.isAssignableFrom(destinationType)) {
                return (T) destinationTypes.get(destinationType)
                                           .apply(jsValue().getNumberValue()
                                                           .getPrimitiveValue());
            }
        }
        // A value outside a type's range, or with a fractional part for an integral type, ends
        // here instead of being truncated.
        throw new IllegalArgumentException(String.format("Cannot convert the value to: %s", type));
    }
}
