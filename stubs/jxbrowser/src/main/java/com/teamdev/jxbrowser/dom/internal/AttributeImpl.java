// Stand-in for the engine's DOM attribute node.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class AttributeImpl extends NodeImpl {

    private AttributeImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static AttributeImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new AttributeImpl(connection, domContext, nodeInfo);
    }
}
