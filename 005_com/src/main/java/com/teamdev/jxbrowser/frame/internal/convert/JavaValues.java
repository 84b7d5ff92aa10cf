/*
 * Dispatches each protocol JsValue to the JavaValue class that handles its value case. A static
 * immutable map, built once at class load, pairs fourteen value cases with constructor references.
 * create looks up the incoming value's case and invokes the matching constructor, and the shown
 * value classes re-check that case in their own constructors. Number values go through
 * NumberValue.newInstance, which further splits primitive numbers from BigInt.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.ARRAY;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.ARRAY_BUFFER;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.BOOL_VALUE;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.FUNCTION_ID;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.MAP;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NODE_INFO;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NULL_OR_UNDEFINED;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NUMBER_VALUE;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.OBJECT_ID;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.OBJECT_PROXY_ID;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.PROMISE_ID;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.SET;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.STRING_VALUE;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.SYMBOL;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableMap;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.Map;

/**
 * The class is responsible for creation and returning appropriate {@link JavaValue}
 * instances by the {@link JsValue}.
 */
final class JavaValues {

    /**
     * {@link JavaValue} constructors per the {@link JsValue} value cases.
     */
    private static final Map<JsValue.ValueCase, JavaValueConstructor> constructors;

    static {
        // ImmutableMap.Builder throws at build() on a duplicate key, so registering one value case
        // twice fails class initialization instead of silently replacing an entry.
        final ImmutableMap.Builder<JsValue.ValueCase, JavaValueConstructor> builder = ImmutableMap.builder();
        builder.put(NUMBER_VALUE, NumberValue::newInstance)
               .put(STRING_VALUE, StringValue::new)
               .put(BOOL_VALUE, BooleanValue::new)
               .put(NODE_INFO, NodeValue::new)
               .put(OBJECT_ID, ObjectValue::new)
               .put(SYMBOL, SymbolValue::new)
               .put(OBJECT_PROXY_ID, ProxyObjectValue::new)
               .put(FUNCTION_ID, FunctionValue::new)
               .put(PROMISE_ID, PromiseValue::new)
               .put(ARRAY, ArrayValue::new)
               .put(SET, SetValue::new)
               .put(MAP, MapValue::new)
               .put(ARRAY_BUFFER, ArrayBufferValue::new)
               .put(NULL_OR_UNDEFINED, NullOrUndefinedValue::new);
        constructors = builder.build();
    }

    /**
     * Creates {@link JavaValue} instance of appropriate type.
     *
     * @param jsValue protocol value of JS
     * @return {@link JavaValue} instance
     */
    static JavaValue create(JsValue jsValue) {
        // A value case with no entry fails here with IllegalArgumentException, before the lookup
        // below could return null and cause a NullPointerException.
        Preconditions.checkArgument(constructors.containsKey(jsValue.getValueCase()));
        final JavaValueConstructor javaValue = constructors.get(jsValue.getValueCase());
        return javaValue.newInstance(jsValue);
    }

    /**
     * Private constructor, since the class only offers the static create method.
     */
    private JavaValues() {
    }

    /**
     * Common shape for the constructor references in the map, so each subclass constructor is
     * stored as a factory that takes only the JsValue.
     */
    @FunctionalInterface
    interface JavaValueConstructor {

        JavaValue newInstance(JsValue value);
    }
}
