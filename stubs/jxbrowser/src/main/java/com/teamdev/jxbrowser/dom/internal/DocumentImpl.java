// Stand-in for the engine's DOM document node.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class DocumentImpl extends NodeImpl {

    private DocumentImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static DocumentImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new DocumentImpl(connection, domContext, nodeInfo);
    }
}
