// Stand-in for the engine's JavaScript value as sent to a page (made by the protocol's JsValue),
// and the conversion of Java values to it.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString;
import com.teamdev.jxbrowser.dom.internal.NodeImpl;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsPromiseHandler;
import com.teamdev.jxbrowser.js.internal.rpc.BigInt;
import com.teamdev.jxbrowser.js.internal.rpc.JsCollection;
import com.teamdev.jxbrowser.js.internal.rpc.NullOrUndefined;
import com.teamdev.jxbrowser.js.internal.rpc.NumberValue;

import java.math.BigInteger;
import java.util.concurrent.CompletableFuture;

/**
 * A value sent to a page.
 */
public interface JsValue {

    com.teamdev.jxbrowser.js.internal.rpc.JsValue impl();

    /**
     * Converts a Java value for the page of the context: null, booleans, numbers and strings as
     * JavaScript primitives; the page's own objects, symbols and promises as themselves; Java
     * functions and promise handlers as JavaScript functions; futures as promises; any other Java
     * object as a JavaScript object standing for it.
     */
    static JsValue from(JsContext context, Object value) {
        com.teamdev.jxbrowser.js.internal.rpc.JsValue.Builder builder = com.teamdev.jxbrowser.js.internal.rpc.JsValue.newBuilder();
        if (value == null) {
            builder.setNullOrUndefined(NullOrUndefined.newBuilder().setIsNull(true));
        } else if (value instanceof Boolean b) {
            builder.setBoolValue(b);
        } else if (value instanceof BigInteger big) {
            builder.setNumberValue(NumberValue.newBuilder()
                .setBigIntValue(BigInt.newBuilder().setValue(ByteString.copyFrom(big.toByteArray()))));
        } else if (value instanceof Number number) {
            builder.setNumberValue(NumberValue.newBuilder().setPrimitiveValue(number.doubleValue()));
        } else if (value instanceof String || value instanceof Character) {
            builder.setStringValue(value.toString());
        } else if (value instanceof JsSymbolImpl symbol) {
            builder.setSymbol(com.teamdev.jxbrowser.js.internal.rpc.JsSymbol.newBuilder().setId(symbol.id()));
        } else if (value instanceof NodeImpl node) {
            builder.setNodeInfo(node.nodeInfo());
        } else if (value instanceof JsPromiseImpl promise) {
            builder.setPromiseId(promise.objectId());
        } else if (value instanceof JsFunctionImpl function) {
            builder.setFunctionId(function.objectId());
        } else if (value instanceof JsArrayImpl array) {
            builder.setArray(JsCollection.newBuilder().setId(array.objectId()));
        } else if (value instanceof JsSetImpl set) {
            builder.setSet(JsCollection.newBuilder().setId(set.objectId()));
        } else if (value instanceof JsMapImpl map) {
            builder.setMap(JsCollection.newBuilder().setId(map.objectId()));
        } else if (value instanceof JsArrayBufferImpl buffer) {
            builder.setArrayBuffer(JsCollection.newBuilder().setId(buffer.objectId()));
        } else if (value instanceof JsObjectImpl object) {
            builder.setObjectId(object.objectId());
        } else if (value instanceof JsFunctionCallback) {
            builder.setFunctionCallbackId(context.registerFunction(value));
        } else if (value instanceof JsPromiseHandler handler) {
            // The page calls a promise handler with the promise's value as the one argument.
            JsFunctionCallback function = args -> handler.apply(args.length > 0 ? args[0] : null);
            builder.setFunctionCallbackId(context.registerFunction(function));
        } else if (value instanceof CompletableFuture<?> future) {
            builder.setPromiseId(context.convertToPromise(future).objectId());
        } else {
            builder.setObjectProxyId(context.registerObject(value));
        }
        return builder.build();
    }
}
