/*
 * Wraps a single NodeInfo under MSGID_NODE_INFO; the no-arg form leaves the data null until
 * setData is called.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.cluster.NodeInfo;

public class NodeInfoMessage extends Message {
    private static final long serialVersionUID = 1L;

    private NodeInfo data;

    public NodeInfoMessage() {
        super(Message.MSGID_NODE_INFO);
    }

    public NodeInfoMessage(NodeInfo value) {
        super(Message.MSGID_NODE_INFO);
        this.data = value;
    }

    public NodeInfo getData() {
        return data;
    }

    public void setData(NodeInfo data) {
        this.data = data;
    }
}
