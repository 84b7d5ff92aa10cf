/*
 * Launcher-wide settings with their defaults, stored as JSON under the SerializedName keys. The
 * class has only the implicit no-args constructor, so Gson runs the field initializers, and a key
 * missing from the JSON keeps its default. The setters for the default application, multicast
 * address and logger level refuse or replace bad input rather than store it, so these fields stay
 * non-null when they are changed through the setters. equals and hashCode both cover all nine
 * settings.
 */
package com.garvozo.ignition.launcher.common.config.base;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.model.ApplicationViewMode;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.util.Objects;

/**
 * Global launcher settings
 */
public class BaseGlobalConfig implements UpgradeSupport {

	@SerializedName("application.view.mode")
	protected ApplicationViewMode applicationViewMode = ApplicationViewMode.CARD;

	// the name of the default application to be launched
	@SerializedName("default.application")
	protected String defaultApplication = "";

	// multicast address used when searching for gateways
	@SerializedName("multicast.address")
	protected String multicastAddress = "231.1.1.1";

	// multicast port used when searching for gateways
	@SerializedName("multicast.receive.port")
	protected int multicastReceivePort = 4446;

	// lock out the configuration of the launcher
	@SerializedName("lock.configuration")
	protected boolean lockConfiguration = false;

	// the log level used by the launcher
	@SerializedName("logger.level")
	protected LaunchLogger.Level loggerLevel = LaunchLogger.Level.INFO;

	@SerializedName("version.updates.prompt")
	protected boolean requestVersionUpdates = true;

	@SerializedName("version.updates.revision.diff")
	protected int revisionVersionUpdateDifference = 3;

	/**
	 * Defaults to "jvm"; setTrustStore stores any value, null included.
	 */
	@SerializedName("trust.store")
	protected String trustStore = "jvm";

	public ApplicationViewMode getApplicationViewMode() {
		return applicationViewMode;
	}

	public void setApplicationViewMode(ApplicationViewMode applicationViewMode) {
		this.applicationViewMode = applicationViewMode;
	}

	public String getDefaultApplication() {
		return defaultApplication;
	}

	public void setDefaultApplication(String defaultApplication) {
		// Null is stored as "", which keeps the field non-null for callers that call methods on
		// it.
		if (defaultApplication != null) {
			this.defaultApplication = defaultApplication;
		} else {
			this.defaultApplication = "";
		}
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public void setMulticastAddress(String multicastAddress) {
		if (multicastAddress.matches("\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}")) {
			this.multicastAddress = multicastAddress;
		}
	}

	public int getMulticastReceivePort() {
		return multicastReceivePort;
	}

	public void setMulticastReceivePort(int multicastReceivePort) {
		// Any int is stored as given.
		this.multicastReceivePort = multicastReceivePort;
	}

	public boolean isLockConfiguration() {
		return lockConfiguration;
	}

	public void setLockConfiguration(boolean lockConfiguration) {
		this.lockConfiguration = lockConfiguration;
	}

	public LaunchLogger.Level getLoggerLevel() {
		return loggerLevel;
	}

	public void setLoggerLevel(LaunchLogger.Level loggerLevel) {
		// A null level is ignored and the current one is kept, which is INFO by default.
		if (loggerLevel != null) {
			this.loggerLevel = loggerLevel;
		}
	}

	public boolean isRequestVersionUpdates() {
		return requestVersionUpdates;
	}

	public void setRequestVersionUpdates(boolean requestVersionUpdates) {
		this.requestVersionUpdates = requestVersionUpdates;
	}

	public int getRevisionVersionUpdateDifference() {
		return revisionVersionUpdateDifference;
	}

	public void setRevisionVersionUpdateDifference(int revisionVersionUpdateDifference) {
		// Stored as given; the default is 3.
		this.revisionVersionUpdateDifference = revisionVersionUpdateDifference;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BaseGlobalConfig that = (BaseGlobalConfig) o;
		// Every persisted setting takes part, and the enums are compared by identity.
		return multicastReceivePort == that.multicastReceivePort && lockConfiguration == that.lockConfiguration &&
			requestVersionUpdates == that.requestVersionUpdates &&
			revisionVersionUpdateDifference == that.revisionVersionUpdateDifference &&
			Objects.equals(defaultApplication, that.defaultApplication) &&
			Objects.equals(multicastAddress, that.multicastAddress) && Objects.equals(trustStore, that.trustStore) &&
			loggerLevel == that.loggerLevel && applicationViewMode == that.applicationViewMode;
	}

	@Override
	public int hashCode() {
		// Hashes the same nine fields that equals compares, so equal configs hash alike; since
		// each field is mutable, a config must not change while it is a key in a hashed
		// collection.
		return Objects
			.hash(applicationViewMode, defaultApplication, multicastAddress, multicastReceivePort, lockConfiguration,
				loggerLevel, trustStore, requestVersionUpdates, revisionVersionUpdateDifference);
	}
}
