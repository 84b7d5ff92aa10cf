/*
 * Converts a JavaScript BigInt number into a java.math.BigInteger. The constructor requires a
 * NUMBER_VALUE whose inner case is BIG_INT_VALUE, the same case NumberValue.newInstance uses to
 * choose this class. toObject hands the BigInt payload to BigInt.toJava.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.math.BigInteger;
import java.util.List;

/**
 * This class allows converting JavaScript's BigInt type to
 * {@link BigInteger} Java-type.
 */
final class BigIntValue extends NumberValue implements JavaValue {

    BigIntValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == JsValue.ValueCase.NUMBER_VALUE);
        checkArgument(jsValue.getNumberValue()
                             .getValueCase()
                              == com.teamdev.jxbrowser.js.internal.rpc.NumberValue.ValueCase.BIG_INT_VALUE);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(BigInteger.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        // Primitive targets are rejected here as well, so only BigInteger or a supertype such as
        // Number, Comparable or Object passes.
        checkArgument(isConvertibleTo(type) && !type.isPrimitive(),
                      "Cannot convert the value to: %s", type);
        return (T) BigInt.toJava(jsValue().getNumberValue().getBigIntValue());
    }
}
