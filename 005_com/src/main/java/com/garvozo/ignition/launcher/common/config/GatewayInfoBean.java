/*
 * Holds what the launcher knows about one gateway: its address, name, version and edition,
 * redundancy details and launch requirements. Gson reads and writes only the three fields marked
 * with SerializedName and skips every transient one, so a bean read from JSON keeps the
 * constructor's CHECKING values in its other status fields until the setters fill them in. The
 * setters for edition, plugins, redundancy status and runtime version pass their input through
 * StringUtils checks and throw PatternConformanceException on bad input, leaving the field
 * unchanged. updateFrom copies another bean into this one, so the same instance and its observable
 * contextStatus stay in use.
 */
package com.garvozo.ignition.launcher.common.config;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.model.JpmsModule;
import com.garvozo.ignition.launcher.common.utils.FragileBiConsumerEx;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.common.utils.StringUtils.PatternConformanceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class GatewayInfoBean {

	public static final String UNREACHABLE = "Unreachable";
	/**
	 * Placeholder that the constructor puts into the status fields until real values are set.
	 */
	public static final String CHECKING = "Checking...";

	/**
	 * A JavaFX property rather than a plain String, so callers can observe or bind it through
	 * contextStatusProperty; being transient, it is never saved and starts at CHECKING after
	 * construction.
	 */
	private transient SimpleStringProperty contextStatus = new SimpleStringProperty();
	@SerializedName("gateway.name")
	private String platformName = CHECKING;
	@SerializedName("gateway.address")
	private GatewayAddress gatewayAddress;
	private transient boolean requiresSsl;
	private transient String platformVersion;
	private transient String platformEdition = "";
	private transient String licensePlugins = "";
	private transient String redundantStatus;
	private transient RedundantActiveStatus redundantNodeActiveStatus;
	private transient String operatingSystem;
	@SerializedName("redundant.gateways")
	private List<String> redundantBackups = new ArrayList<>();
	private transient boolean sourceClientMatch = false;
	private transient boolean allowSsoDesigner = false;
	private transient String runtimeVersion;
	private transient int launcherApiVersion = 4;
	private transient boolean useCondensedDialogFont = false;
	/**
	 * Starts as the immutable empty list from Collections.emptyList, so callers must replace it
	 * through setJpmsRequirements rather than add to it.
	 */
	private transient List<JpmsModule> jpmsRequirements = Collections.emptyList();

	public GatewayInfoBean() {
		// Gson calls this constructor when it reads a bean, so values present in the JSON
		// overwrite what it sets, while transient fields keep the constructor's values.
		this("");
	}

	public GatewayInfoBean(String gatewayAddress) {
		this(GatewayAddress.parse(gatewayAddress));
	}

	public GatewayInfoBean(GatewayAddress gatewayAddress) {
		this.gatewayAddress = gatewayAddress;

		// Puts CHECKING into every status-like field so a fresh bean shows a pending state instead
		// of null; platformEdition and licensePlugins stay empty strings, and runtimeVersion stays
		// null.
		setContextStatus(CHECKING);
		platformName = CHECKING;
		platformVersion = CHECKING;
		operatingSystem = CHECKING;
		redundantStatus = CHECKING;
	}

	public String getGatewayAddress() {
		// Returns the address's string form; a null address, which setGatewayAddress accepts,
		// makes this throw NullPointerException.
		return gatewayAddress.toString();
	}

	public void setGatewayAddress(GatewayAddress gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	public String getPlatformEdition() {
		return platformEdition;
	}

	public void setPlatformEdition(String edition) throws PatternConformanceException {
		// testWord either returns the value to store or throws PatternConformanceException;
		// because the throw happens before the assignment, a rejected edition leaves the previous
		// value in place.
		this.platformEdition = StringUtils.testWord(edition);
	}

	public String getLicensePlugins() {
		return licensePlugins;
	}

	public void setLicensePlugins(String licensePlugins) throws PatternConformanceException {
		// Checked leniently as a comma-separated list of words; as with the other validating
		// setters, a failure keeps the old value.
		this.licensePlugins = StringUtils.testLenientWordCsv(licensePlugins);
	}

	public String getRedundantStatus() {
		return redundantStatus;
	}

	public void setRedundantStatus(String redundantStatus) throws PatternConformanceException {
		// A value that fails testWord throws and leaves the current status, CHECKING on a fresh
		// bean, in place.
		this.redundantStatus = StringUtils.testWord(redundantStatus);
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
		return contextStatus.get();
	}

	public void setContextStatus(String contextStatus) {
		this.contextStatus.set(contextStatus);
	}

	public StringProperty contextStatusProperty() {
		return contextStatus;
	}

	public List<String> getRedundantBackups() {
		return redundantBackups;
	}

	public void setRedundantBackups(List<String> redundantBackups) {
		this.redundantBackups = redundantBackups;
	}

	/**
	 * Needs a non-null gatewayAddress, because its isSecure flag is passed to parseLegacy; the
	 * normalized string form is appended to whatever list is current, including one handed to
	 * setRedundantBackups.
	 */
	public void addRedundantBackup(String backup) {
		// Backups are assumed to use the same TLS setting as this gateway's address
		redundantBackups.add(GatewayAddress.parseLegacy(backup, gatewayAddress.isSecure()).toString());
	}

	public RedundantActiveStatus getRedundantNodeActiveStatus() {
		return redundantNodeActiveStatus;
	}

	public void setRedundantNodeActiveStatus(RedundantActiveStatus redundantNodeActiveStatus) {
		this.redundantNodeActiveStatus = redundantNodeActiveStatus;
	}

	public boolean isAllowSsoDesigner() {
		return allowSsoDesigner;
	}

	public void setAllowSsoDesigner(boolean allowSsoDesigner) {
		this.allowSsoDesigner = allowSsoDesigner;
	}

	public boolean isSourceClientMatch() {
		return sourceClientMatch;
	}

	public void setSourceClientMatch(boolean sourceClientMatch) {
		this.sourceClientMatch = sourceClientMatch;
	}

	public boolean isRequiresSsl() {
		return requiresSsl;
	}

	public void setRequiresSsl(boolean requiresSsl) {
		this.requiresSsl = requiresSsl;
	}

	public String getRuntimeVersion() {
		return runtimeVersion;
	}

	public void setRuntimeVersion(String runtimeVersion) throws PatternConformanceException {
		// Validated with testJavaVersion; a rejected version throws and leaves runtimeVersion
		// unchanged.
		this.runtimeVersion = StringUtils.testJavaVersion(runtimeVersion);
	}

	public int getLauncherApiVersion() {
		return launcherApiVersion;
	}

	public void setLauncherApiVersion(int launcherApiVersion) {
		this.launcherApiVersion = launcherApiVersion;
	}

	public boolean useCondensedDialogFont() {
		return useCondensedDialogFont;
	}

	public void setUseCondensedDialogFont(boolean useCondensedDialogFont) {
		this.useCondensedDialogFont = useCondensedDialogFont;
	}

	public List<JpmsModule> getJpmsRequirements() {
		return jpmsRequirements;
	}

	public void setJpmsRequirements(List<JpmsModule> jpmsRequirements) {
		this.jpmsRequirements = jpmsRequirements;
	}

	/**
	 * Copies every field from newBean by reference, lists included, so both beans then share the
	 * same backup and module lists. contextStatus is changed with set on the existing property
	 * instead of being replaced, so listeners and bindings on this bean's property see the new
	 * status.
	 */
	public void updateFrom(GatewayInfoBean newBean) {
		contextStatus.set(newBean.getContextStatus());
		gatewayAddress = newBean.gatewayAddress;
		allowSsoDesigner = newBean.allowSsoDesigner;
		licensePlugins = newBean.licensePlugins;
		operatingSystem = newBean.operatingSystem;
		platformEdition = newBean.platformEdition;
		platformName = newBean.platformName;
		platformVersion = newBean.platformVersion;
		redundantBackups = newBean.redundantBackups;
		redundantNodeActiveStatus = newBean.redundantNodeActiveStatus;
		redundantStatus = newBean.redundantStatus;
		requiresSsl = newBean.requiresSsl;
		runtimeVersion = newBean.runtimeVersion;
		launcherApiVersion = newBean.launcherApiVersion;
		sourceClientMatch = newBean.sourceClientMatch;
		useCondensedDialogFont = newBean.useCondensedDialogFont;
		jpmsRequirements = newBean.jpmsRequirements;
	}

	@Override
	public String toString() {
		// contextStatus is printed through the property's own toString rather than as its bare
		// value.
		return "GatewayInfoBean [\n "
			+ "contextStatus=" + contextStatus
			+ "\n platformName=" + platformName
			+ "\n gatewayAddress=" + gatewayAddress
			+ "\n platformVersion=" + platformVersion
			+ "\n platformEdition=" + platformEdition
			+ "\n redundantStatus=" + redundantStatus
			+ "\n allowDesignerSso=" + allowSsoDesigner
			+ "\n redundantNodeActiveStatus=" + redundantNodeActiveStatus
			+ "\n operatingSystem=" + operatingSystem
			+ "\n launcherApiVersion=" + launcherApiVersion
			+ "\n redundantBackups=" + redundantBackups
			+ "\n useCondensedDialogFont=" + useCondensedDialogFont
			+ "\n jpmsRequirements=" + jpmsRequirements
			+ "\n]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GatewayInfoBean that = (GatewayInfoBean) o;
		// Compares the status text rather than the property objects, because each bean owns its
		// own property instance; enums are compared by identity and the module lists with
		// deepEquals.
		return requiresSsl == that.requiresSsl
			&& sourceClientMatch == that.sourceClientMatch
			&& allowSsoDesigner == that.allowSsoDesigner
			&& launcherApiVersion == that.launcherApiVersion
			&& Objects.equals(contextStatus.get(), that.contextStatus.get())
			&& Objects.equals(platformName, that.platformName)
			&& Objects.equals(gatewayAddress, that.gatewayAddress)
			&& Objects.equals(platformVersion, that.platformVersion)
			&& Objects.equals(platformEdition, that.platformEdition)
			&& Objects.equals(licensePlugins, that.licensePlugins)
			&& Objects.equals(redundantStatus, that.redundantStatus)
			&& redundantNodeActiveStatus == that.redundantNodeActiveStatus
			&& Objects.equals(operatingSystem, that.operatingSystem)
			&& Objects.equals(redundantBackups, that.redundantBackups)
			&& Objects.equals(runtimeVersion, that.runtimeVersion)
			&& useCondensedDialogFont == that.useCondensedDialogFont
			&& Objects.deepEquals(jpmsRequirements, that.jpmsRequirements);
	}

	@Override
	public int hashCode() {
		// Leaves out jpmsRequirements, which still gives equal beans equal hashes because equals
		// checks every field hashed here. All of these fields are mutable, so a bean used as a
		// HashMap or HashSet key must not be changed while stored.
		return Objects.hash(
			contextStatus.get(),
			platformName,
			gatewayAddress,
			requiresSsl,
			platformVersion,
			platformEdition,
			licensePlugins,
			redundantStatus,
			redundantNodeActiveStatus,
			operatingSystem,
			redundantBackups,
			sourceClientMatch,
			allowSsoDesigner,
			runtimeVersion,
			launcherApiVersion,
			useCondensedDialogFont
		);
	}

	/**
	 * Handler type over a bean and a String, with PatternConformanceException, the exception the
	 * validating setters throw, as its exception type parameter.
	 */
	@FunctionalInterface
	public interface GwInfoHandler extends FragileBiConsumerEx<GatewayInfoBean, String, PatternConformanceException> {}

	/**
	 * No constant is a default here: redundantNodeActiveStatus stays null until it is set.
	 */
	public enum RedundantActiveStatus {
		ACTIVE, HOT, COLD, WARM, UNDECIDED
	}
}
