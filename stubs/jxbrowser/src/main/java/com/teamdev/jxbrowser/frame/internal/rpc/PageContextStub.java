// Stand-in for the engine's protocol stub of a page context: its calls go through the connection
// to the renderer process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.frame.internal.rpc;

import com.teamdev.jxbrowser.internal.rpc.JsObjectProxyId;
import com.teamdev.jxbrowser.internal.rpc.PageContextId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class PageContextStub {

    private final Connection connection;

    public PageContextStub(Connection connection) {
        this.connection = connection;
    }

    public CreatePromiseResponse createPromise(PageContextId request) {
        return connection.call("PageContext", "createPromise", request);
    }

    public JsObjectProxyId createProxyObject(JsProxyObjectRequest request) {
        return connection.call("PageContext", "createProxyObject", request);
    }

    public JsObjectProxyId createProxyFunction(PageContextId request) {
        return connection.call("PageContext", "createProxyFunction", request);
    }
}
