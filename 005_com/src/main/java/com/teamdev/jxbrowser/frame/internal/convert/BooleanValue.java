/*
 * Converts a JavaScript boolean into a Java Boolean, accepting only BOOL_VALUE values.
 * isConvertibleTo boxes primitive types before matching, so a request for boolean.class passes the
 * check and receives the boxed Boolean.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.BOOL_VALUE;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's Boolean to {@link Boolean} and {@code primitive
 * bool} Java-types.
 */
final class BooleanValue extends AbstractValue {

    BooleanValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == BOOL_VALUE);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(Boolean.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        // Boolean.valueOf returns the shared Boolean.TRUE or Boolean.FALSE instance instead of
        // allocating a new one.
        return (T) Boolean.valueOf(jsValue().getBoolValue());
    }
}
