// Stand-in for the engine's DOM input element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class InputElementImpl extends ElementImpl {

    private InputElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static InputElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new InputElementImpl(connection, domContext, nodeInfo);
    }
}
