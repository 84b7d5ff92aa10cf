// Stand-in for the engine's DOM node: the JavaScript object of the node, with the node's
// description from the engine.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.js.internal.JsObjectImpl;

public class NodeImpl extends JsObjectImpl implements Node {

    private final Connection connection;
    private final DomContext domContext;
    private final NodeInfo nodeInfo;

    NodeImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(domContext.jsContext(), nodeInfo.getObjectId());
        this.connection = connection;
        this.domContext = domContext;
        this.nodeInfo = nodeInfo;
    }

    public static NodeImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new NodeImpl(connection, domContext, nodeInfo);
    }

    public NodeInfo nodeInfo() {
        return nodeInfo;
    }

    protected final Connection connection() {
        return connection;
    }

    protected final DomContext domContext() {
        return domContext;
    }
}
