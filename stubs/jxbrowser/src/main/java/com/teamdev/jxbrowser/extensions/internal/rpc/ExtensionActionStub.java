// Stand-in for the engine's protocol stub of an extension action: its calls go through the
// connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.extensions.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.internal.rpc.ExtensionActionId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.ui.Bitmap;

public final class ExtensionActionStub {

    private static final String SERVICE = "ExtensionAction";

    private final Connection connection;

    public ExtensionActionStub(Connection connection) {
        this.connection = connection;
    }

    public Bitmap getIcon(ExtensionActionId request) {
        return connection.call(SERVICE, "getIcon", request);
    }

    public StringValue getTooltip(ExtensionActionId request) {
        return connection.call(SERVICE, "getTooltip", request);
    }

    public StringValue getBadge(ExtensionActionId request) {
        return connection.call(SERVICE, "getBadge", request);
    }

    public ExtensionActionTypeValue getType(ExtensionActionId request) {
        return connection.call(SERVICE, "getType", request);
    }

    public BoolValue isEnabled(ExtensionActionId request) {
        return connection.call(SERVICE, "isEnabled", request);
    }

    public Empty click(ExtensionActionId request) {
        return connection.call(SERVICE, "click", request);
    }
}
