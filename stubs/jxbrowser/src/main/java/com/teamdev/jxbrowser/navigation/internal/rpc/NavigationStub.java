// Stand-in for the engine's protocol stub of a browser's navigation: its calls go through the
// connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.navigation.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Int32Value;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.navigation.NavigationEntry;

public final class NavigationStub {

    private static final String SERVICE = "Navigation";

    private final Connection connection;

    public NavigationStub(Connection connection) {
        this.connection = connection;
    }

    public LoadResponse load(LoadRequest request) {
        return connection.call(SERVICE, "load", request);
    }

    public BoolValue isLoading(BrowserId request) {
        return connection.call(SERVICE, "isLoading", request);
    }

    public Empty goBack(BrowserId request) {
        return connection.call(SERVICE, "goBack", request);
    }

    public BoolValue canGoBack(BrowserId request) {
        return connection.call(SERVICE, "canGoBack", request);
    }

    public Empty goForward(BrowserId request) {
        return connection.call(SERVICE, "goForward", request);
    }

    public BoolValue canGoForward(BrowserId request) {
        return connection.call(SERVICE, "canGoForward", request);
    }

    public Empty stop(BrowserId request) {
        return connection.call(SERVICE, "stop", request);
    }

    public Empty reload(ReloadRequest request) {
        return connection.call(SERVICE, "reload", request);
    }

    public Empty goToEntry(Index request) {
        return connection.call(SERVICE, "goToEntry", request);
    }

    public Int32Value getSize(BrowserId request) {
        return connection.call(SERVICE, "getSize", request);
    }

    public Int32Value getCurrentIndex(BrowserId request) {
        return connection.call(SERVICE, "getCurrentIndex", request);
    }

    public NavigationEntry getEntry(Index request) {
        return connection.call(SERVICE, "getEntry", request);
    }

    public BoolValue removeEntry(Index request) {
        return connection.call(SERVICE, "removeEntry", request);
    }
}
