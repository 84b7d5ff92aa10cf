/*
 * Holds the settings used to launch a client against a gateway: primary, backup and fallback
 * addresses, timeout and retries, window mode and screen, extra arguments, per-project lists and
 * reachability results. Many setters take an isOverride flag and keep two copies; for most of them
 * a call with isOverride false writes both the saved and the current value, while a call with
 * isOverride true writes only the current value, so the getSaved methods still return the last
 * non-override setting after an override. Order matters: for those setters a non-override call
 * made after an override resets the current value to the new saved one. Per-client launch
 * overrides are kept in a separate ClientOverrideBean held in clientOverrides.
 */
package com.garvozo.ignition.client.nativelaunch.config;

import java.util.ArrayList;
import java.util.List;

public class LaunchConfigBean {
	/**
	 * Address fields start as "" rather than null, while timeoutSecs and retries start null until
	 * a setter runs.
	 */
	private String gatewayAddr = "";
	private String gatewayBackupAddr = "";
	private String gatewayFallbackAddr = "";
	private String fallbackProject = "";  
	private Integer timeoutSecs;
	private Integer retries;
	
	/**
	 * Defaults to "window"; isFullScreenMode is true only when this holds exactly "fullscreen".
	 */
	private String windowMode = "window";
	private Integer screenIndex;

	private boolean showCloseButton = true;
	private boolean initConnect = true;
	private boolean isTempConnection = false;
	
	private List<String> otherArgs = new ArrayList<String>();
	private List<TabBean> extraTabs = new ArrayList<TabBean>();

	// Saved (non-override) values, kept apart from values replaced by overrides.
	private String savedGatewayAddr = "";
	private String savedGatewayBackupAddr = "";
	private String savedFallbackAddr = "";
	private String savedFallbackProject = "";	
	private Integer savedTimeoutSecs;
	private Integer savedRetries;
	/**
	 * Starts null, unlike windowMode, so getSavedWindowMode() returns null until a non-override
	 * setWindowMode call.
	 */
	private String savedWindowMode;	
	private Integer savedScreenIndex;	
	private boolean savedShowCloseButton = true;	
	private boolean savedInitConnect = true;
	private boolean savedIsTempConnection = false;
	
	/**
	 * The saved argument list is a separate ArrayList, so the two lists diverge once override
	 * arguments are appended.
	 */
	private List<String> savedOtherArgs = new ArrayList<String>(); 
	/**
	 * Lists of project names; the add methods keep each name at most once, and the set methods
	 * store the caller's list itself rather than a copy.
	 */
	private List<String> disabledShortcuts = new ArrayList<String>();	
	private List<String> useSystemJre = new ArrayList<String>();	

	private String logLevel = "INFO";
	
	private String multicastAddr = "";
	private String multicastReceivePort = "";
	private boolean favoritesOnly = false;
	
	private String scope;
	private String projectName;

	/**
	 * Starts true; only setUseBundledJreOverride changes it, and that call also sets
	 * useBundledJreOverridden, which nothing in this class clears.
	 */
	private boolean useBundledJre = true;
	private boolean useBundledJreOverridden = false;
	
	/**
	 * Reachability flags start false and are set directly, with no saved copy.
	 */
	private boolean primaryGatewayReachable = false;
	private boolean backupGatewayReachable = false;
	private boolean fallbackGatewayReachable = false;
	
	/**
	 * Null until setScreenInfo is called; read back through getScreenInfo.
	 */
	private ScreenBean fullScreenInfo = null;

	private String windowsExePath = "clientlauncher.exe";

	private String dataFolder;
	
	// Set when the backup address is given as an override
	private boolean gatewayBackupWasOverridden = false;

	private String platformEdition = "";
	private boolean allowDesignerSso = false;

	/**
	 * Created eagerly so getClientOverrides() is non-null unless setClientOverrides replaces it
	 * with null.
	 */
	private ClientOverrideBean clientOverrides = new ClientOverrideBean();
	
	public String getGatewayAddr() {
		return gatewayAddr;
	}
	/**
	 * Example: setGatewayAddr("a", false) makes both current and saved "a"; a later
	 * setGatewayAddr("b", true) makes the current address "b" while getSavedGatewayAddr() still
	 * returns "a".
	 */
	public void setGatewayAddr(String gatewayAddr, boolean isOverride) {
		if (isOverride) {
			this.gatewayAddr = gatewayAddr;
		} else {
			this.savedGatewayAddr = gatewayAddr;
			this.gatewayAddr = this.savedGatewayAddr;
		}
	}
	public String getGatewayBackupAddr() {
		return gatewayBackupAddr;
	}
	public boolean wasGatewayBackupOverridden() {
		return this.gatewayBackupWasOverridden;
	}

	/**
	 * An override also raises gatewayBackupWasOverridden; a later non-override call resets the
	 * address but leaves the flag true.
	 */
	public void setGatewayBackupAddr(String gatewayBackupAddr, boolean isOverride) {
		if (isOverride) {
			this.gatewayBackupAddr = gatewayBackupAddr;
			this.gatewayBackupWasOverridden = true;
		} else {
			this.savedGatewayBackupAddr = gatewayBackupAddr;
			this.gatewayBackupAddr = gatewayBackupAddr;
		}
	}
	
	public String getGatewayFallbackAddr() {
		return gatewayFallbackAddr;
	}

	public String getSavedFallbackAddr(){
		return savedFallbackAddr;
	}
	
	/**
	 * Same result as the two-copy setters above: saved is written only for non-override calls, and
	 * current is written on every call.
	 */
	public void setGatewayFallbackAddr(String gatewayFallbackAddr, boolean isOverride) {
		if (!isOverride) {
			this.savedFallbackAddr = gatewayFallbackAddr;
		}
		this.gatewayFallbackAddr = gatewayFallbackAddr;
	}
	
	public String getFallbackProject() {
		return fallbackProject;
	}

	public String getSavedFallbackProject(){
		return savedFallbackProject;
	}
	
	public void setFallbackProject(String fallbackProject, boolean isOverride) {
		if (!isOverride) {
			this.savedFallbackProject = fallbackProject;
		}
		this.fallbackProject = fallbackProject;
	}

	public Integer getTimeoutSecs() {
		return timeoutSecs;
	}
	/**
	 * Null is accepted for both copies, since the fields are Integer rather than int.
	 */
	public void setTimeoutSecs(Integer timeoutSecs, boolean isOverride) {
		if (isOverride) {
			this.timeoutSecs = timeoutSecs;
		} else {
			this.savedTimeoutSecs = timeoutSecs;
			this.timeoutSecs = this.savedTimeoutSecs;
		}
	}
	public Integer getRetries() {
		return retries;
	}
	public void setRetries(Integer retries, boolean isOverride) {
		if (isOverride) {
			this.retries = retries;
		} else {
			this.savedRetries = retries;
			this.retries = this.savedRetries;
		}
	}

	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	public String getMulticastAddr() {
		return multicastAddr;
	}
	public void setMulticastAddr(String multicastAddr) {
		this.multicastAddr = multicastAddr;
	}
	public String getMulticastReceivePort() {
		return multicastReceivePort;
	}
	public void setMulticastReceivePort(String multicastReceivePort) {
		this.multicastReceivePort = multicastReceivePort;
	}
	
	public boolean isPrimaryGatewayReachable() {
		return primaryGatewayReachable;
	}
	public void setPrimaryGatewayReachable(boolean primaryGatewayReachable) {
		this.primaryGatewayReachable = primaryGatewayReachable;
	}
	public boolean isFallbackGatewayReachable() {
		return fallbackGatewayReachable;
	}
	public void setFallbackGatewayReachable(boolean fallbackGatewayReachable) {
		this.fallbackGatewayReachable = fallbackGatewayReachable;
	}
	public boolean isBackupGatewayReachable() {
		return backupGatewayReachable;
	}
	public void setBackupGatewayReachable(boolean backupGatewayReachable) {
		this.backupGatewayReachable = backupGatewayReachable;
	}

	public String getWindowMode() {
		return windowMode;
	}
	public void setWindowMode(String windowMode, boolean isOverride) {
		if (isOverride) {
			this.windowMode = windowMode;
		} else {
			this.savedWindowMode = windowMode;
		}
	}

	public Integer getScreenIndex() {
		return screenIndex;
	}
	
	public void setScreenIndex(Integer screenIndex, boolean isOverride) {
		if (isOverride) {
			this.screenIndex = screenIndex;
		} else {
			this.savedScreenIndex = screenIndex;
			this.screenIndex = this.savedScreenIndex;
		}
	}	

	public ScreenBean getScreenInfo() {
		return this.fullScreenInfo;
	}
	public void setScreenInfo(ScreenBean screenInfo) {
		this.fullScreenInfo = screenInfo;
	}
	
	/**
	 * Compares with "fullscreen".equals, so a null windowMode gives false instead of throwing; the
	 * match is case-sensitive.
	 */
	public boolean isFullScreenMode() {
		boolean fullscreenMode = false;
		if ("fullscreen".equals(windowMode)) {
			fullscreenMode = true;
		}
		return fullscreenMode;
	}
	
	public boolean showCloseButton() {
		return showCloseButton;
	}

	public void setShowCloseButton(boolean showCloseButton, boolean isOverride) {
		if (isOverride) {
			this.showCloseButton = showCloseButton;
		} else {
			this.savedShowCloseButton = showCloseButton;
			this.showCloseButton = this.savedShowCloseButton;
		}
	}
	
	public Integer getSavedTimeoutSecs() {
		return savedTimeoutSecs;
	}
	
	public Integer getSavedRetries() {
		return savedRetries;
	}
	
	public String getSavedWindowMode() {
		return savedWindowMode;
	}
	
	public Integer getSavedScreenIndex() {
		return savedScreenIndex;
	}
	
	public boolean getSavedShowCloseButton() {
		return savedShowCloseButton;
	}

	public String getSavedGatewayAddr() {
		return savedGatewayAddr;
	}

	public String getSavedGatewayBackupAddr() {
		return savedGatewayBackupAddr;
	}

	public List<String> getDisabledShortcuts() {
		return disabledShortcuts;
	}

	public void setDisabledShortcuts(List<String> disabledShortcuts) {
		this.disabledShortcuts = disabledShortcuts;
	}
	
	/**
	 * Uses List.contains, so equality is by equals; a name already present is not added again,
	 * which keeps the list free of repeats as long as only this method adds to it.
	 */
	public void addDisabledShortcut(String projectName) {
		if ( ! disabledShortcuts.contains(projectName)) {
			this.disabledShortcuts.add(projectName);
		}
	}

	/**
	 * The contains check makes removing an absent name a no-op; List.remove(Object) deletes only
	 * the first match, so a list given through setDisabledShortcuts with repeats keeps the other
	 * copies.
	 */
	public void removeDisabledShortcut(String projectName) {
		if ( disabledShortcuts.contains(projectName)) {
			this.disabledShortcuts.remove(projectName);
		}
	}
	
	public List<String> getUseSystemJre() {
		return useSystemJre;
	}

	public void setUseSystemJre(List<String> useSystemJre) {
		this.useSystemJre = useSystemJre;
	}
	
	/**
	 * Same rule as addDisabledShortcut, applied to the list of projects that use the system JRE.
	 */
	public void addUseSystemJre(String projectName) {
		if ( ! useSystemJre.contains(projectName)) {
			this.useSystemJre.add(projectName);
		}
	}

	public void removeUseSystemJre(String projectName) {
		if ( useSystemJre.contains(projectName)) {
			this.useSystemJre.remove(projectName);
		}
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	
	public List<TabBean> getExtraTabs() {
		return extraTabs;
	}
	
	public void setExtraTabs(List<TabBean> extraTabs) {
		this.extraTabs = extraTabs;
	}
	
	public boolean initConnect() {
		return initConnect;
	}
	
	public boolean getSavedInitConnect() {
		return savedInitConnect;
	}

	/**
	 * Writes current first and then copies it to saved; the outcome matches the other two-copy
	 * setters.
	 */
	public void setInitConnect(boolean initConnect, boolean isOverride) {
		if (isOverride) {
			this.initConnect = initConnect;
		} else {
			this.initConnect = initConnect;
			this.savedInitConnect = this.initConnect;
		}
	}

	public String getWindowsExePath() {
		return windowsExePath;
	}

	public void setWindowsExePath(String windowsExeName) {
		this.windowsExePath = windowsExeName;
	}
	
	/**
	 * Returns the live instance, so changes made through it act on this bean's overrides directly.
	 */
	public ClientOverrideBean getClientOverrides() {
		return clientOverrides;
	}
	
	public void setClientOverrides(ClientOverrideBean clientOverrides) {
		this.clientOverrides = clientOverrides;
	}

	public String getDataFolder() {
		return dataFolder;
	}

	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	public boolean isTempConnection() {
		return this.isTempConnection;
	}
	
	public boolean getSavedIsTempConnection() {
		return this.savedIsTempConnection;
	}
	
	public void setTempConnection(boolean tempConnection, boolean isOverride) {
		if (isOverride) {
			this.isTempConnection = tempConnection;
		} else {
			this.isTempConnection = tempConnection;
			this.savedIsTempConnection = this.isTempConnection;
		}
	}

	public List<String> getOtherArgs() {
		return this.otherArgs;
	}

	/**
	 * Duplicates are allowed. Example: appendOtherArg("-x", false) then appendOtherArg("-y", true)
	 * leaves otherArgs as [-x, -y] and savedOtherArgs as [-x].
	 */
	public void appendOtherArg(String otherArg, boolean isOverride) {
		this.otherArgs.add(otherArg);
		if (!isOverride) {
			this.savedOtherArgs.add(otherArg);
		}
	}

	public List<String> getSavedOtherArgs() {
		return this.savedOtherArgs;
	}
	
	/**
	 * Unlike setDisabledShortcuts, this copies elements into the existing lists, so later changes
	 * to the argument do not reach this bean; the current list is cleared before addAll, so a null
	 * argument throws NullPointerException after emptying it.
	 */
	public void setOtherArgs(List<String> otherArgs, boolean isOverride) {
		this.otherArgs.clear();
		this.otherArgs.addAll(otherArgs);
		if (!isOverride) {
			this.savedOtherArgs.clear();
			this.savedOtherArgs.addAll(otherArgs);
		}
	}

	public boolean isFavoritesOnly() {
		return favoritesOnly;
	}

	public void setFavoritesOnly(boolean favoritesOnly) {
		this.favoritesOnly = favoritesOnly;
	}

	public String getPlatformEdition() {
		return this.platformEdition;
	}

	public void setPlatformEdition(String edition) {
		this.platformEdition = edition;
	}
	
	public boolean allowDesignerSso() {
		return this.allowDesignerSso;
	}
	
	public void setAllowDesignerSso(boolean allowDesignerSso) {
		this.allowDesignerSso = allowDesignerSso;
	}


	/**
	 * clientOverrides is printed with Object's default toString, since ClientOverrideBean defines
	 * none.
	 */
	@Override
	public String toString() {
		return "LaunchConfigBean [gatewayAddr=" + gatewayAddr
				+ ", gatewayBackupAddr=" + gatewayBackupAddr + ", timeoutSecs=" + timeoutSecs + ", retries=" + retries + ", multicastAddr=" + multicastAddr
				+ ", multicastReceivePort=" + multicastReceivePort + ", windowMode=" + windowMode + ", screenIndex=" + screenIndex + ", showCloseButton=" + showCloseButton
				+ ", extraTabs=" + extraTabs + ", savedTimeoutSecs=" + savedTimeoutSecs
				+ ", savedRetries=" + savedRetries + ", savedWindowMode=" + savedWindowMode + ", savedScreenIndex=" + savedScreenIndex + ", savedShowCloseButton="
				+ savedShowCloseButton + ", disabledShortcuts=" + disabledShortcuts 
				+ ", logLevel=" + logLevel + ", initConnect=" + initConnect + ", scope=" + scope + ", projectName=" + projectName
				+ ", primaryGatewayReachable=" + primaryGatewayReachable 
				+ ", backupGatewayReachable=" + backupGatewayReachable + ", fullScreenInfo=" + fullScreenInfo + ", windowsExePath=" + windowsExePath + ", dataFolder=" + dataFolder
				+ ", isTempConnection" + isTempConnection + ", allowDesignerSso=" + allowDesignerSso + ", clientOverrides=" + clientOverrides +"]";
	}
	
	public boolean isUseBundledJre() {
		return this.useBundledJre;
	}
	
	public boolean isUseBundledJreOverridden() {
		return this.useBundledJreOverridden;
	}
	
	/**
	 * Overrides the bundled-JRE choice and records that it was overridden; there is no
	 * non-override form and no saved copy.
	 */
	public void setUseBundledJreOverride(boolean useBundledJre) {
		this.useBundledJre = useBundledJre;
		this.useBundledJreOverridden = true;
	}


}
