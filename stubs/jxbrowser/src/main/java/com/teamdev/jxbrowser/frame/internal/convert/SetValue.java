// Stand-in for the engine's JavaScript Set value.
package com.teamdev.jxbrowser.frame.internal.convert;

import com.teamdev.jxbrowser.js.JsSet;
import com.teamdev.jxbrowser.js.internal.JsSetImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;
import java.util.Set;

final class SetValue extends CollectionValue {

    SetValue(JsValue jsValue) {
        super(jsValue);
        if (jsValue.getValueCase() != JsValue.ValueCase.SET) {
            throw new IllegalArgumentException("Not a set: " + jsValue.getValueCase());
        }
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return List.of(Set.class, JsSet.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<?> type) {
        if (!isConvertibleTo(type)) {
            throw new IllegalArgumentException("Cannot convert the value to: " + type);
        }
        JsSetImpl set = getOrCreateJsObject(jsValue().getSet().getId(), JsSetImpl.class);
        if (type.equals(Set.class)) {
            return (T) set.toSet();
        }
        return (T) set;
    }
}
