// Stand-in for the engine's DOM textarea element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class TextAreaElementImpl extends ElementImpl {

    private TextAreaElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static TextAreaElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new TextAreaElementImpl(connection, domContext, nodeInfo);
    }
}
