/*
 * Holds redundancy configuration with defaults and implements RedundancySettings, keeping most
 * values in plain fields. Gateway network values (host, port, SSL, ping and timeouts) are not
 * stored in fields here but in an embedded GanSetupItem, which paired getters and setters forward
 * to. The constructor creates that item and sets its ping max missed to 10. copyFrom pulls every
 * value this class exposes through a getter from another RedundancySettings, field by field
 * through the setters. getHttpAddresses never returns null.
 */
package com.garvozo.ignition.gateway.redundancy.settings;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.gan.GanSetupItem;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class BasicRedundancySettings implements RedundancySettings, Serializable {
    
    /**
     * Created in the constructor and never replaced, so every Gan accessor reads and writes this
     * one object.
     */
    private GanSetupItem ganSetup;
    /**
     * Backs getBackupHistoryLevel and setBackupHistoryLevel; the default is Full.
     */
    private HistoryLevel activeHistoryLevel = HistoryLevel.Full;
    /**
     * Defaults: reconnect period 10000, failover timeout 10000 and startup join wait 30000.
     */
    private int backupReconnectPeriod = 10000;
    private int failoverTimeout = 10000;
    private int joinWaitTime = 30000;
    /**
     * A new instance starts as Independent with a Cold standby activity level.
     */
    private NodeRole role = NodeRole.Independent;
    private ActivityLevel standbyActivityLevel = ActivityLevel.Cold;
    /**
     * Returned by getRuntimeQueueMaxLength; the default is 200.
     */
    private int runtimeQueueMax = 200;
    private long maxDiskMB = 100;
    
    /**
     * Auto-detection is on by default, with no explicit interface bound (null).
     */
    private boolean autoDetectLocal = true;
    private String localInterface =  null;
    
    private RecoveryMode masterRecoveryMode = RecoveryMode.Automatic;
    
    private boolean autoDetectHttp = true;
    /**
     * Stays null until set; getHttpAddresses replaces null with an empty list.
     */
    private List<HttpURL> httpAddresses = null;
    
    /**
     * Written only as a pair by setSystemStateInformation; the defaults are null and 0.
     */
    private String systemStateUid;
    private long systemStateRev;

    public BasicRedundancySettings() {
        ganSetup = new GanSetupItem();
        // This overrides the ping max missed value of the new GanSetupItem; copyFrom replaces it
        // with the source's value.
        ganSetup.setPingMaxMissed(10);
    }
    
    @Override
    public HistoryLevel getBackupHistoryLevel() {
        return this.activeHistoryLevel;
    }

    @Override
    public int getBackupReconnectPeriod() {
        return this.backupReconnectPeriod;
    }

    @Override
    public int getFailoverTimeout() {
        return this.failoverTimeout;
    }

    @Override
    public NodeRole getNodeRole() {
        return this.role;
    }

    @Override
    public int getStartupJoinWaitTime() {
        return this.joinWaitTime;
    }
    
    public void setStartupJoinWaitTime(int startupJoinWaitTime) {
        this.joinWaitTime = startupJoinWaitTime; 
    }

    @Override
    public int getRuntimeQueueMaxLength() {
        return this.runtimeQueueMax;
    }
    
    public void setRuntimeQueueMaxLength(int value){
        this.runtimeQueueMax = value;
    }

    @Override
    public ActivityLevel getStandbyActivityLevel() {
        return this.standbyActivityLevel;
    }
    
    @Override
    public void setNodeRole(NodeRole role) {
        this.role = role;
    }
    
    public void setBackupHistoryLevel(HistoryLevel activeHistoryLevel) {
        this.activeHistoryLevel = activeHistoryLevel;
    }

    public void setBackupReconnectPeriod(int backupReconnectPeriod) {
        this.backupReconnectPeriod = backupReconnectPeriod;
    }

    public void setFailoverTimeout(int failoverTimeout) {
        this.failoverTimeout = failoverTimeout;
    }

    public void setStandbyActivityLevel(ActivityLevel standbyActivityLevel) {
        this.standbyActivityLevel = standbyActivityLevel;
    }

    @Override
    public boolean getAutoDetectLocalInterface() {
        return this.autoDetectLocal;
    }

    @Override
    public void setAutoDetectLocalInterface(boolean autoDetect) {
        this.autoDetectLocal = autoDetect;
    }

    @Override
    public String getLocalInterfaceBind() {
        return this.localInterface;
    }

    @Override
    public void setLocalInterfaceBind(String localInterfaceName) {
        this.localInterface = localInterfaceName;
    }

    @Override
    public RecoveryMode getMasterRecoveryMode() {
        return this.masterRecoveryMode;
    }

    public void setMasterRecoveryMode(RecoveryMode masterRecoveryMode) {
        this.masterRecoveryMode = masterRecoveryMode;
    }

    @Override
    public boolean getAutoDetectHttp() {
        return this.autoDetectHttp;
    }

    @Override
    public void setAutoDetectHttp(boolean value) {
        this.autoDetectHttp = value;
    }

    @Override
    public List<HttpURL> getHttpAddresses() {
        // The stored list is returned as is, so changes to it change these settings; with none
        // stored, an immutable empty list is returned.
        List<HttpURL> ret = Collections.emptyList();
        if(httpAddresses != null) {
            ret = httpAddresses;
        }
        return ret;
    }

    @Override
    public void setHttpAddresses(List<HttpURL> addresses) {
        // Keeps the given reference, which may be null; no copy is made.
        this.httpAddresses = addresses;
    }

    @Override
    public long getSystemStateRevision() {
        return systemStateRev;
    }

    @Override
    public String getSystemStateUID() {
        return systemStateUid;
    }

    @Override
    public void setSystemStateInformation(String systemStateUid, long systemStateRev) {
        // UID and revision are set together so they always describe the same state.
        this.systemStateUid = systemStateUid;
        this.systemStateRev = systemStateRev;
    }

    @Override
    public long getMaxDiskMB() {
        return maxDiskMB;
    }

    public void setMaxDiskMB(long maxDiskMB) {
        this.maxDiskMB = maxDiskMB;
    }

    /**
     * From here on, each setter and getter forwards to ganSetup; the SSL getter reads sslEnabled.
     */
    public void setGanHost(String host) {
        this.ganSetup.setHost(host);
    }

    @Override
    public String getGanHost() {
        return this.ganSetup.getHost();
    }

    public void setGanPort(int port) {
        this.ganSetup.setPort(port);
    }

    @Override
    public int getGanPort() {
        return this.ganSetup.getPort();
    }

    public void setGanEnableSsl(boolean enableSsl) {
        this.ganSetup.setEnableSsl(enableSsl);
    }

    @Override
    public boolean getGanEnableSsl() {
        return this.ganSetup.sslEnabled();
    }

    public void setGanPingRate(int pingRateMillis) {
        this.ganSetup.setPingRate(pingRateMillis);
    }

    @Override
    public int getGanPingRate() {
        return this.ganSetup.getPingRate();
    }

    public void setGanPingTimeout(int pingTimeoutMillis) {
        this.ganSetup.setPingTimeout(pingTimeoutMillis);;
    }

    @Override
    public int getGanPingTimeout() {
        return this.ganSetup.getPingTimeout();
    }

    public void setGanPingMaxMissed(int pingMaxMissed) {
        this.ganSetup.setPingMaxMissed(pingMaxMissed);
    }

    @Override
    public int getGanPingMaxMissed() {
        return this.ganSetup.getPingMaxMissed();
    }

    public void setGanWebsocketTimeout(int timeoutMillis) {
        this.ganSetup.setWebsocketTimeout(timeoutMillis);;
    }

    @Override
    public int getGanWebsocketTimeout() {
        return this.ganSetup.getWebsocketTimeout();
    }
    
    public void setGanHttpConnectTimeout(int timeoutMillis) {
        this.ganSetup.setHttpConnectTimeout(timeoutMillis);
    }

    @Override
    public int getGanHttpConnectTimeout() {
        return this.ganSetup.getHttpConnectTimeout();
    }
    
    public void setGanHttpReadTimeout(int timeoutMillis) {
        this.ganSetup.setHttpReadTimeout(timeoutMillis);
    }

    @Override
    public int getGanHttpReadTimeout() {
        return this.ganSetup.getHttpReadTimeout();
    }

    @Override
    public void copyFrom(RedundancySettings settings) {
        this.setAutoDetectLocalInterface(settings.getAutoDetectLocalInterface());
        this.setAutoDetectHttp(settings.getAutoDetectHttp());
        this.setHttpAddresses(settings.getHttpAddresses());
        this.setBackupHistoryLevel(settings.getBackupHistoryLevel());
        this.setBackupReconnectPeriod(settings.getBackupReconnectPeriod());
        this.setFailoverTimeout(settings.getFailoverTimeout());
        this.setStartupJoinWaitTime(settings.getStartupJoinWaitTime());
        this.setLocalInterfaceBind(settings.getLocalInterfaceBind());
        this.setMasterRecoveryMode(settings.getMasterRecoveryMode());
        this.setNodeRole(settings.getNodeRole());
        this.setStandbyActivityLevel(settings.getStandbyActivityLevel());
        // The state UID and revision are copied in one call so the pair stays matched.
        this.setSystemStateInformation(settings.getSystemStateUID(), settings.getSystemStateRevision());
        this.setRuntimeQueueMaxLength(settings.getRuntimeQueueMaxLength());
        this.setMaxDiskMB(settings.getMaxDiskMB());
        // These copies go into ganSetup, so after copyFrom the connection values match the
        // source's, including ping max missed.
        this.setGanHost(settings.getGanHost());
        this.setGanPort(settings.getGanPort());
        this.setGanEnableSsl(settings.getGanEnableSsl());
        this.setGanPingRate(settings.getGanPingRate());
        this.setGanPingTimeout(settings.getGanPingTimeout());
        this.setGanPingMaxMissed(settings.getGanPingMaxMissed());
        this.setGanWebsocketTimeout(settings.getGanWebsocketTimeout());
        this.setGanHttpReadTimeout(settings.getGanHttpReadTimeout());
        this.setGanHttpConnectTimeout(settings.getGanHttpConnectTimeout());
    }
}
