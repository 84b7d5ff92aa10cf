// Stand-in for the engine's JavaScript string value.
package com.teamdev.jxbrowser.frame.internal.convert;

import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

final class StringValue extends AbstractValue {

    StringValue(JsValue jsValue) {
        super(jsValue);
        if (jsValue.getValueCase() != JsValue.ValueCase.STRING_VALUE) {
            throw new IllegalArgumentException("Not a string: " + jsValue.getValueCase());
        }
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return List.of(String.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<?> type) {
        if (!isConvertibleTo(type)) {
            throw new IllegalArgumentException("Cannot convert the value to: " + type);
        }
        return (T) jsValue().getStringValue();
    }
}
