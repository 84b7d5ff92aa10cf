package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.web.models.SystemMap;

/**
 * A live link to one peer node in a redundant pair, reporting its connection state and the last
 * known info about that peer.
 */
public interface Channel {

    public boolean isConnected();

    public void shutdown();

    //information about the system that this is a connection to
    public NodeInfo getPeerInfo();

    public SystemMap getPeerSystemMap();

    /**
     * Compare against the current time to judge whether the peer has gone quiet.
     */
    public long getLastActivity();   //return the system time that we last got a ping or message from this connection

    /**
     * Gives the channel this node's current info, for the peer side to learn about it.
     */
    public void updateThisNodeInfo(NodeInfo info);

    boolean verifyHealth();
}
