/*
 * Holds what is known about one gateway: its address, platform name, version and edition,
 * operating system, context and redundancy status, the addresses of redundant backups and a
 * designer SSO flag. Construction sets five status-like fields to CHECKING, so they read as that
 * text until their setters replace them with real values. Fields are plain mutable state with no
 * validation or synchronization, and toString prints every field for logging.
 */
package com.garvozo.ignition.client.nativelaunch.config;

import java.util.ArrayList;
import java.util.List;

public class GatewayInfoBean {
	/**
	 * Public status strings; within this class only CHECKING is assigned, by the constructor.
	 */
	public static final String UNREACHABLE = "Unreachable";
	public static final String CHECKING = "Checking...";

	private String contextStatus;
	private String platformName;
	private String gatewayAddress;
	private String platformVersion;
	/**
	 * Edition starts as "" and redundantNodeActiveStatus as null, because the constructor leaves
	 * both untouched, unlike the five fields it sets to CHECKING.
	 */
	private String platformEdition = "";

	private String redundantStatus;
	private String redundantNodeActiveStatus;
	private String operatingSystem;

	private List<String> redundantBackups = new ArrayList<String>();
	private boolean allowDesignerSso = false;

	/**
	 * Delegates with a null address, so the address stays null until setGatewayAddress is called;
	 * the status fields still become CHECKING.
	 */
	public GatewayInfoBean() {
		this(null);
	}

	public GatewayInfoBean(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
		setContextStatus(CHECKING);
		setPlatformName(CHECKING);
		setPlatformVersion(CHECKING);
		setOperatingSystem(CHECKING);
		setRedundantStatus(CHECKING);
	}

	public String getGatewayAddress() {
		return gatewayAddress;
	}

	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	public String getPlatformEdition() {
		return this.platformEdition;
	}

	public void setPlatformEdition(String edition) {
		this.platformEdition = edition;
	}

	public String getRedundantStatus() {
		return redundantStatus;
	}

	public void setRedundantStatus(String redundantStatus) {
		this.redundantStatus = redundantStatus;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public String getContextStatus() {
		return contextStatus;
	}

	public void setContextStatus(String contextStatus) {
		this.contextStatus = contextStatus;
	}

	public List<String> getRedundantBackups() {
		return redundantBackups;
	}

	/**
	 * Stores the caller's list reference rather than a copy, so later addRedundantBackup calls add
	 * to that same list; passing null makes the next add throw NullPointerException.
	 */
	public void setRedundantBackups(List<String> redundantBackups) {
		this.redundantBackups = redundantBackups;
	}

	/**
	 * No duplicate check is made: adding the same address twice stores it twice.
	 */
	public void addRedundantBackup(String backup) {
		this.redundantBackups.add(backup);
	}

	public String getRedundantNodeActiveStatus() {
		return redundantNodeActiveStatus;
	}

	public void setRedundantNodeActiveStatus(String redundantNodeActiveStatus) {
		this.redundantNodeActiveStatus = redundantNodeActiveStatus;
	}

	public boolean allowDesignerSso() {
		return this.allowDesignerSso;
	}
	
	public void setAllowDesignerSso(boolean allowDesignerSso) {
		this.allowDesignerSso = allowDesignerSso;
	}
	
	@Override
	public String toString() {
		return "GatewayInfoBean [contextStatus=" + contextStatus + ", platformName=" + platformName + ", gatewayAddress=" + gatewayAddress
				+ ", platformVersion=" + platformVersion + ", platformEdition=" + platformEdition + ", redundantStatus=" + redundantStatus
				+ ", redundantNodeActiveStatus=" + redundantNodeActiveStatus + ", operatingSystem=" + operatingSystem + ", allowDesignerSso=" + allowDesignerSso
				+ ", redundantBackups=" + redundantBackups + "]";
	}
}
