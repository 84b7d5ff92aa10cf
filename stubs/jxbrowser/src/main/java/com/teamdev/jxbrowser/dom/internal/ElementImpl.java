// Stand-in for the engine's DOM element node.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public class ElementImpl extends NodeImpl implements Element {

    ElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static ElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new ElementImpl(connection, domContext, nodeInfo);
    }

    public String tagName() {
        return nodeInfo().getTagName();
    }
}
