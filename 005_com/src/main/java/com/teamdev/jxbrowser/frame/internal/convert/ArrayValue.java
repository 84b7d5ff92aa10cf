/*
 * Converts a JavaScript array value into a Java List or the JsArray wrapper. The constructor
 * rejects anything but ARRAY values. toObject checks the requested type against destinationTypes,
 * resolves the registered or newly created JsArrayImpl by the array's id, and then picks the
 * representation.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.ARRAY;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.internal.JsArrayImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's array to either
 * {@link JsArray} or {@link List} Java-type.
 */
final class ArrayValue extends CollectionValue {

    ArrayValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == ARRAY);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(List.class, JsArray.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        final JsArrayImpl jsArray = getOrCreateJsObject(jsValue().getArray().getId(),
                                                        JsArrayImpl.class);
        // This is an assignability test, not equality, so a request for Object also gets toList().
        // For example, Object.class.isAssignableFrom(List.class) is true. Only a type that List
        // does not satisfy yields the wrapper.
        if (type.isAssignableFrom(List.class)) {
            return (T) jsArray.toList();
        }
        return (T) jsArray;
    }
}
