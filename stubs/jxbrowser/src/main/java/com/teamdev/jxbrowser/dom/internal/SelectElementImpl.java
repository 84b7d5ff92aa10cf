// Stand-in for the engine's DOM select element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class SelectElementImpl extends ElementImpl {

    private SelectElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static SelectElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new SelectElementImpl(connection, domContext, nodeInfo);
    }
}
