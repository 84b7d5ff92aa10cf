/*
 * Turns a JavaScript proxy id back into the Java object it stands for. The only destination type
 * is Object, so only Object itself passes isConvertibleTo, since no other class is assignable from
 * Object. toObject finds the JsAccessibleObject registered for the proxy id in its page's
 * JsContext and unwraps it.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.OBJECT_PROXY_ID;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.js.internal.JsAccessibleObject;
import com.teamdev.jxbrowser.js.internal.JsContext;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting a JavaScript proxy of a Java object back to that Java object.
 */
final class ProxyObjectValue extends AbstractValue {

    ProxyObjectValue(JsValue jsValue) {
        super(jsValue);
        checkArgument(jsValue.getValueCase() == OBJECT_PROXY_ID);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return ImmutableList.of(Object.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        final JsContext context = JsContext.of(jsValue().getObjectProxyId().getPageContextId());
        // A proxy id with no registered accessible object converts to null instead of failing, so
        // callers must handle a null result.
        return (T) context.jsAccessibleObject(jsValue().getObjectProxyId())
                          .map(JsAccessibleObject::object)
                          .orElse(null);
    }
}
