/*
 * Declares the stored redundancy configuration as getter and setter pairs. It covers the node's
 * role, how standby and recovery behave, timing and queue limits, and the addresses used to reach
 * the master and to serve HTTP. The system state UID and revision are the exception: each has its
 * own getter, but they can only be written together through setSystemStateInformation. copyFrom
 * takes its values from another RedundancySettings instance.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.gateway.HttpURL;

import java.util.List;

public interface RedundancySettings
{
	public NodeRole getNodeRole();
	public void setNodeRole(NodeRole role);
	
	public HistoryLevel getBackupHistoryLevel();
	public void setBackupHistoryLevel(HistoryLevel level);
	
	
	/**
	 * Takes an ActivityLevel, the same enum that RedundancyState uses for a node's live activity.
	 */
	public ActivityLevel getStandbyActivityLevel();
	public void setStandbyActivityLevel(ActivityLevel level);
	
	
	public RecoveryMode getMasterRecoveryMode();
	public void setMasterRecoveryMode(RecoveryMode mode);
	
	public int getPingRateMS();
	public void setPingRateMS(int rateMS);
	
	public int getFailoverTimeout();
	public void setFailoverTimeout(int timeout);
	
	public int getBackupReconnectPeriod();
	public void setBackupReconnectPeriod(int reconnectInterval);
	
	public int getRuntimeQueueMaxLength();
	public void setRuntimeQueueMaxLength(int maxLength);
	
	public int getStartupJoinWaitTime();
	public void setStartupJoinWaitTime(int waitTime);
	
	public int getMasterPort();
	public void setMasterPort(int port);
	
	public boolean getAutoDetectLocalInterface();
	public void setAutoDetectLocalInterface(boolean autoDetect);
	
	public String getLocalInterfaceBind();
	public void setLocalInterfaceBind(String bind);
	
	public String getMasterAddress();
	public void setMasterAddress(String address);
	
	public boolean getAutoDetectHTTP();
	public void setAutoDetectHTTP(boolean autoDetect);
	
	public List<HttpURL> getHttpAddresses();
	public void setHttpAddresses(List<HttpURL> hosts);
	
	public String getSystemStateUID();
	
	public long getSystemStateRevision();
	
	/**
	 * The UID and revision are passed in one call, so callers always set them as a pair.
	 */
	public void setSystemStateInformation(String uid, long revision);


	/***********************************************************************
	 *
	 * @param other The settings to copy from
	 */
	public void copyFrom(RedundancySettings other);
}
