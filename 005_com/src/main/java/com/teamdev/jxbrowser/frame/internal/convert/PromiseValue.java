/*
 * Converts a JavaScript Promise reference into the JsPromise wrapper and accepts only PROMISE_ID
 * values. toObject checks that the requested type is JsPromise or a supertype. It then returns the
 * JsPromiseImpl found in the id's JsContext, creating and registering one if none is found.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.JsPromise;
import com.teamdev.jxbrowser.js.internal.JsPromiseImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's Promise to {@link JsPromise}
 * Java-type.
 */
final class PromiseValue extends AbstractValue {

    PromiseValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == JsValue.ValueCase.PROMISE_ID);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        // With a single entry, the no-argument toObject always targets JsPromise.
        return ImmutableList.of(JsPromise.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        return (T) getOrCreateJsObject(jsValue().getPromiseId(), JsPromiseImpl.class);
    }
}
