/*
 * Converts a plain JavaScript object reference into its JsObject wrapper and accepts only
 * OBJECT_ID values. toObject fetches the JsObjectImpl registered under that id in the id's page
 * JsContext, or constructs and registers a new one.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.OBJECT_ID;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.internal.JsObjectImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting JavaScript's Object to {@link JsObject}
 * Java-type.
 */
final class ObjectValue extends AbstractValue {

    ObjectValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == OBJECT_ID);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(JsObject.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        // The requested class is always the base JsObjectImpl, so a wrapper newly created here is
        // the generic one, not an array, map or other specialised wrapper.
        return (T) getOrCreateJsObject(jsValue().getObjectId(), JsObjectImpl.class);

    }
}
