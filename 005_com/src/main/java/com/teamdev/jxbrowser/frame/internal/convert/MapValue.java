/*
 * Converts a JavaScript Map into either a java.util.Map produced by the wrapper's toMap or the
 * JsMap wrapper itself. The constructor admits only MAP values. toObject resolves the registered
 * or newly created JsMapImpl by its id before choosing.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.MAP;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.JsMap;
import com.teamdev.jxbrowser.js.internal.JsMapImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;
import java.util.Map;

/**
 * This class allows converting JavaScript's Map to either
 * {@link JsMapImpl} or {@link Map} Java-type.
 */
final class MapValue extends CollectionValue {

    MapValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == MAP);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(Map.class, JsMap.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        final JsMapImpl map = getOrCreateJsObject(jsValue().getMap().getId(), JsMapImpl.class);
        // Exact equality is used, so only Map.class gets toMap(). An Object request, which
        // isConvertibleTo accepts, gets the wrapper instead, the reverse of ArrayValue's choice.
        if (type.equals(Map.class)) {
            return (T) map.toMap();
        }
        return (T) map;
    }
}
