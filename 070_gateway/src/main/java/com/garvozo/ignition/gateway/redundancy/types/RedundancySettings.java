package com.garvozo.ignition.gateway.redundancy.types;

/**
 * A mutable settings bean. Every option is a getter/setter pair, and copyFrom takes all of them
 * from another instance at once. RedundancyManager.applySettings commits a whole instance, and
 * getConfigLock guards threaded access to the config.
 */
public interface RedundancySettings {

    
    /**
     * Get the role of this gateway in a master/backup relationship
     * 
     * @return this gateway's role
     */
    NodeRole getNodeRole();
    
    /**
     * Sets the role that this gateway expects to have in a master/backup relationship.
     * 
     * @param role the master/backup role for this gateway.
     */
    void setNodeRole(NodeRole role);
    
    HistoryLevel getBackupHistoryLevel();
    void setBackupHistoryLevel(HistoryLevel level);

    ActivityLevel getStandbyActivityLevel();
    void setStandbyActivityLevel(ActivityLevel level);
    

    RecoveryMode getMasterRecoveryMode();
    void setMasterRecoveryMode(RecoveryMode mode);

    /**
     * Stored as a plain int. No unit or range is enforced here.
     */
    int getStartupJoinWaitTime();
    void setStartupJoinWaitTime(int waitTime);

    
    /** Returns true if the gateway network interface (NIC) to use is detected automatically. */
    boolean getAutoDetectLocalInterface();
    /** Set to true to automatically detect the gateway network interface (NIC) to use. */
    void setAutoDetectLocalInterface(boolean enable);
    
    /** Returns the ip address of the gateway network interface (NIC) that this gateway is bound to. */
    String getLocalInterfaceBind();
    /** Set the ip address of the gateway network interface (NIC) that this gateway is bound to. */
    void setLocalInterfaceBind(String address);


    
    /**
     * Make a cohesive copy of the supplied gateway config.
     * 
     * @param config the config to be copied
     */
    void copyFrom(RedundancySettings config);

    /**
     * The Gan* options hold host, port, SSL, ping and timeout values for the gateway network
     * connection. Like the others, they are plain values with no validation at this level.
     */
    void setGanHost(String ganHost);

    String getGanHost();

    void setGanPort(int ganPort);

    int getGanPort();

    void setGanEnableSsl(boolean ganEnableSsl);

    boolean getGanEnableSsl();

    void setGanPingRate(int pingRate);

    int getGanPingRate();

    void setGanPingTimeout(int ganPingTimeout);

    int getGanPingTimeout();

    void setGanPingMaxMissed(int maxMissed);

    int getGanPingMaxMissed();

    void setGanWebsocketTimeout(int timeout);

    int getGanWebsocketTimeout();

    void setGanHttpConnectTimeout(int ganHttpConnectTimeout);

    int getGanHttpConnectTimeout();

    void setGanHttpReadTimeout(int ganHttpReadTimeout);

    int getGanHttpReadTimeout();

    /**
     * The sync timeout setting.
     *
     * @return the sync timeout in seconds
     */
    int getSyncTimeoutSecs();

    /**
     * See getter documentation.
     *
     * @param timeoutSecs number of seconds
     */
    void setSyncTimeoutSecs(int timeoutSecs);

    /**
     * Whether conflicts are resolved in favour of the gateway with the longest active uptime.
     */
    boolean useActiveUptimeToResolveConflict();

    /**
     * See getter documentation.
     *
     * @param useActiveUptime true to resolve conflicts by the longest active uptime
     */
    void setUseActiveUptimeToResolveConflict(boolean useActiveUptime);

    /**
     * The number of threads that should be allocated for the gateway to dispatch outgoing messages to a peer after
     * the redundant state for a provider has changed.
     */
    int getSendThreadCount();

    /**
     * The number of threads that should be allocated for the gateway to listen for and apply changes from the peer.
     */
    int getReceiveThreadCount();

    /**
     * See getter documentation.
     *
     * @param sendThreadCount the number of threads to allocate
     */
    void setSendThreadCount(int sendThreadCount);

    /**
     * See getter documentation.
     *
     * @param receiveThreadCount the number of threads to allocate
     */
    void setReceiveThreadCount(int receiveThreadCount);

}
