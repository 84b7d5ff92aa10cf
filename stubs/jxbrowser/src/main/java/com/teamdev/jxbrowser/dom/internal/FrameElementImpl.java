// Stand-in for the engine's DOM frame element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class FrameElementImpl extends ElementImpl {

    private FrameElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static FrameElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new FrameElementImpl(connection, domContext, nodeInfo);
    }
}
