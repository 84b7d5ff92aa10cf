// Stand-in for the engine's DOM form element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class FormElementImpl extends ElementImpl {

    private FormElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static FormElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new FormElementImpl(connection, domContext, nodeInfo);
    }
}
