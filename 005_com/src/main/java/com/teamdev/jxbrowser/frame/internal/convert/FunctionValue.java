/*
 * Converts a JavaScript function reference into its JsFunction wrapper and accepts only
 * FUNCTION_ID values. toObject returns the JsFunctionImpl already registered in the id's
 * JsContext. If none exists, it constructs and registers one, so a later conversion of the same id
 * can find it.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.internal.JsFunctionImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's Function to {@link JsFunctionImpl}
 * Java-type.
 */
final class FunctionValue extends AbstractValue {

    FunctionValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == JsValue.ValueCase.FUNCTION_ID);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(JsFunction.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        // Only JsFunction or one of its supertypes passes; a request for, say, String fails with
        // IllegalArgumentException.
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        return (T) getOrCreateJsObject(jsValue().getFunctionId(), JsFunctionImpl.class);
    }
}
