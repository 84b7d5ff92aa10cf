/*
 * Mutable settings contract for redundancy, with a getter and setter for each value. It covers
 * node role, backup history level, standby activity level, master recovery mode, timing values,
 * runtime queue length, local interface binding, disk limit, system state identity and GAN
 * connection options. The HTTP address settings are deprecated. copyFrom takes another settings
 * object of the same interface.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.gateway.HttpURL;

import java.util.List;

public interface RedundancySettings {

    public NodeRole getNodeRole();

    public void setNodeRole(NodeRole role);

    public HistoryLevel getBackupHistoryLevel();

    public void setBackupHistoryLevel(HistoryLevel historyLevel);

    public ActivityLevel getStandbyActivityLevel();

    public void setStandbyActivityLevel(ActivityLevel activityLevel);

    public RecoveryMode getMasterRecoveryMode();

    public void setMasterRecoveryMode(RecoveryMode recoveryMode);

    public int getFailoverTimeout();

    public void setFailoverTimeout(int timeout);

    public int getBackupReconnectPeriod();

    public void setBackupReconnectPeriod(int timeout);

    public int getRuntimeQueueMaxLength();

    public void setRuntimeQueueMaxLength(int size);

    public int getStartupJoinWaitTime();

    public void setStartupJoinWaitTime(int time);

    public boolean getAutoDetectLocalInterface();

    public void setAutoDetectLocalInterface(boolean autoDetectLocalInterface);

    public String getLocalInterfaceBind();

    public void setLocalInterfaceBind(String localInterface);

    @Deprecated
    public boolean getAutoDetectHttp();

    @Deprecated
    public void setAutoDetectHttp(boolean autoDetectHttp);

    @Deprecated
    public List<HttpURL> getHttpAddresses();

    @Deprecated
    public void setHttpAddresses(List<HttpURL> httpAddresses);

    public String getSystemStateUID();

    public long getSystemStateRevision();

    /**
     * Sets the UID and the revision in one call, so neither can be changed without passing the
     * other.
     */
    public void setSystemStateInformation(String systemStateUID,
            long systemStateRevision);

    public void copyFrom(RedundancySettings other);

    public long getMaxDiskMB();

    public void setMaxDiskMB(long maxDiskMB);

    /**
     * From here to the end come setter and getter pairs for the GAN host, port, SSL, ping rate,
     * ping timeout, maximum missed pings, websocket timeout, and HTTP connect and read timeouts.
     */
    public void setGanHost(String host);

    public String getGanHost();

    public void setGanPort(int number);

    public int getGanPort();

    public void setGanEnableSsl(boolean enableSsl);

    public boolean getGanEnableSsl();

    public void setGanPingRate(int rate);

    public int getGanPingRate();

    public void setGanPingTimeout(int timeout);

    public int getGanPingTimeout();

    public void setGanPingMaxMissed(int maxMissed);

    public int getGanPingMaxMissed();

    public void setGanWebsocketTimeout(int timeout);

    public int getGanWebsocketTimeout();

    public void setGanHttpConnectTimeout(int timeout);

    public int getGanHttpConnectTimeout();

    public void setGanHttpReadTimeout(int timeout);

    public int getGanHttpReadTimeout();
}
