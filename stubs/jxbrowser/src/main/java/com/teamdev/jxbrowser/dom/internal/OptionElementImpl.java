// Stand-in for the engine's DOM option element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class OptionElementImpl extends ElementImpl {

    private OptionElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static OptionElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new OptionElementImpl(connection, domContext, nodeInfo);
    }
}
