// Stand-in for the engine's protocol stub of JavaScript objects: its calls go through the
// connection to the renderer process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.js.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class JsObjectStub {

    private static final String SERVICE = "JsObject";

    private final Connection connection;

    public JsObjectStub(Connection connection) {
        this.connection = connection;
    }

    public PropertyNames getPropertyNames(JsObjectId request) {
        return connection.call(SERVICE, "getPropertyNames", request);
    }

    public PropertyNames getOwnPropertyNames(JsObjectId request) {
        return connection.call(SERVICE, "getOwnPropertyNames", request);
    }

    public PropertyNames getOwnPropertySymbols(JsObjectId request) {
        return connection.call(SERVICE, "getOwnPropertySymbols", request);
    }

    public BoolValue hasProperty(JsPropertyKey request) {
        return connection.call(SERVICE, "hasProperty", request);
    }

    public JsValue getProperty(JsPropertyKey request) {
        return connection.call(SERVICE, "getProperty", request);
    }

    public BoolValue setProperty(JsProperty request) {
        return connection.call(SERVICE, "setProperty", request);
    }

    public BoolValue removeProperty(JsPropertyKey request) {
        return connection.call(SERVICE, "removeProperty", request);
    }

    public ReturnValue callMethod(CallMethodRequest request) {
        return connection.call(SERVICE, "callMethod", request);
    }

    public ReturnValue invokeFunction(CallMethodRequest request) {
        return connection.call(SERVICE, "invokeFunction", request);
    }

    public JsValues getElements(JsObjectId request) {
        return connection.call(SERVICE, "getElements", request);
    }

    public JsValueEntries getEntries(JsObjectId request) {
        return connection.call(SERVICE, "getEntries", request);
    }

    public ArrayBufferBytes getBytes(JsObjectId request) {
        return connection.call(SERVICE, "getBytes", request);
    }

    public Empty close(JsObjectId request) {
        return connection.call(SERVICE, "close", request);
    }
}
