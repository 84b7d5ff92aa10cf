// Stand-in for the engine's DOM image element.
package com.teamdev.jxbrowser.dom.internal;

import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.DomContext;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class ImageElementImpl extends ElementImpl {

    private ImageElementImpl(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        super(connection, domContext, nodeInfo);
    }

    public static ImageElementImpl newInstance(Connection connection, DomContext domContext, NodeInfo nodeInfo) {
        return new ImageElementImpl(connection, domContext, nodeInfo);
    }
}
