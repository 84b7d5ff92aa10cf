// Stand-in for the engine's JavaScript null and undefined values: null in Java.
package com.teamdev.jxbrowser.frame.internal.convert;

import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

final class NullOrUndefinedValue extends AbstractValue {

    NullOrUndefinedValue(JsValue jsValue) {
        super(jsValue);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return List.of(Object.class);
    }

    /**
     * null converts to every reference type.
     */
    @Override
    public boolean isConvertibleTo(Class<?> type) {
        return !type.isPrimitive();
    }

    @Override
    public <T> T toObject(Class<?> type) {
        if (!isConvertibleTo(type)) {
            throw new IllegalArgumentException("Cannot convert null to: " + type);
        }
        return null;
    }
}
