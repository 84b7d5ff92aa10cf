/*
 * Converts a JavaScript ArrayBuffer value into either its bytes or the JsArrayBuffer wrapper. The
 * constructor accepts only ARRAY_BUFFER values. destinationTypes lists byte[] first, so the
 * no-argument toObject yields bytes. toObject first resolves the wrapper through
 * getOrCreateJsObject and then decides what to return.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.ARRAY_BUFFER;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsArrayBuffer;
import com.teamdev.jxbrowser.js.internal.JsArrayBufferImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's ArrayBuffer to either
 * {@link JsArrayBufferImpl} or {@code byte[]} Java-type.
 */
final class ArrayBufferValue extends CollectionValue {

    ArrayBufferValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == ARRAY_BUFFER);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(byte[].class, JsArrayBuffer.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        final JsObjectId objectId = jsValue().getArrayBuffer().getId();
        final JsArrayBufferImpl jsArrayBuffer = getOrCreateJsObject(objectId, JsArrayBufferImpl.class);
        // Only an exact byte[] request gets bytes(). Every other accepted type, such as
        // JsArrayBuffer or Object (Object is assignable from byte[]), receives the wrapper itself.
        if (type.equals(byte[].class)) {
            return (T) jsArrayBuffer.bytes();
        }
        return (T) jsArrayBuffer;
    }
}
