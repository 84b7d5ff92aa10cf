/*
 * Converts a DOM node reference into a Node taken from the DOM context of the node's page. The
 * constructor accepts only NODE_INFO values. toObject checks the target against Node and JsObject,
 * locates the PageContext named in the node id, and passes the NodeInfo to its domContext's
 * toNode.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NODE_INFO;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.frame.internal.PageContext;
import com.teamdev.jxbrowser.internal.ProtobufMessages;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

/**
 * This class allows converting a DOM node to {@link Node} Java-type.
 */
final class NodeValue extends AbstractValue {

    NodeValue(JsValue jsValue) {
        super(jsValue);
        Preconditions.checkArgument(jsValue.getValueCase() == NODE_INFO);
    }

    @Override
    public List<Class<?>> destinationTypes() {
        // Both targets go through the same toNode call below; there is no separate JsObject path.
        return ImmutableList.of(Node.class, JsObject.class);
    }

    @Override
    public <T> T toObject(Class<?> type) {
        checkNotNull(type);
        checkArgument(isConvertibleTo(type), "Cannot convert the value to: %s", type);
        final NodeInfo nodeInfo = jsValue().getNodeInfo();
        // Callers asking for a Node must accept null even though the value case was NODE_INFO.
        // This check also keeps an empty message from reaching PageContext.of.
        if (ProtobufMessages.isDefault(nodeInfo)) {
            return null; // A default message carries no node.
        }
        final PageContext context = PageContext.of(nodeInfo.getNodeId().getPageContextId());
        return (T) context.domContext()
                          .toNode(nodeInfo);
    }
}
