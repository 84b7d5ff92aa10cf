/*
 * A per-gateway launcher entry that pairs a display name, description, image and favorite flag
 * with a GatewayInfoBean. A config built from another one shares that config's GatewayInfoBean
 * object and falls back to its description and image path when its own are null. Changes to name,
 * description, favorite and the fallback link are announced through a lazily created
 * PropertyChangeSupport, which listeners join through addDisplayPropsChangeListener.
 */
package com.garvozo.ignition.launcher.common.config.base;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holds information about a Gateway (application). This is really a config
 * for a single gateway.
 */
public class BaseApplicationConfig {
	@SerializedName("name")
	protected String name;

	@SerializedName("description")
	protected String description;

	@SerializedName("gateway.info")
	protected GatewayInfoBean gatewayInfo;

	@SerializedName("last.updated")
	protected Long lastUpdated;

	@SerializedName("image.path")
	protected String imagePath;

	@SerializedName("favorite")
	private boolean favorite = false;

	/**
	 * Transient reference to the configuration that supplies fallback
	 * description and image path values
	 */
	protected transient BaseApplicationConfig gatewayProjectInfo;

	private transient PropertyChangeSupport pcs;

	public BaseApplicationConfig(String name) {
		this.name = name;
		// A fresh bean of its own, so its status fields start at CHECKING as GatewayInfoBean's
		// constructor sets them.
		this.gatewayInfo = new GatewayInfoBean();
	}

	// shares the gateway info of the given config
	public BaseApplicationConfig(String name, BaseApplicationConfig gatewayProjectInfo) {
		this.name = name;
		// The same object, not a copy: later updates through either config, including
		// setGatewayInfo, are seen by both. A null argument throws NullPointerException here.
		this.gatewayInfo = gatewayProjectInfo.getGatewayInfo();
		this.gatewayProjectInfo = gatewayProjectInfo;
		setLastUpdated();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The event is fired before the assignment and carries the raw argument, so a null name is
		// announced as null although "" is stored; PropertyChangeSupport sends nothing when the
		// old and new names are equal and non-null.
		getPcs().firePropertyChange("name", this.name, name);
		this.name = Objects.requireNonNullElse(name, "");
		setLastUpdated();
	}

	public String getDescription() {
		// Falls back in order: own description, then the linked config's, then "". Example: with
		// its own description null and the linked one "Plant A", this returns "Plant A".
		if (description != null) {
			return description;
		} else if (gatewayProjectInfo != null && gatewayProjectInfo.getDescription() != null) {
			return gatewayProjectInfo.getDescription();
		} else {
			return "";
		}
	}

	public void setDescription(String description) {
		// Compares against the effective value, so setting the inherited text does nothing and the
		// field stays null, still following the linked config. Null never matches, so passing null
		// clears the own value and reverts to the fallback.
		if (getDescription().equals(description)) {
			return;
		}
		getPcs().firePropertyChange("description", this.description, description);
		this.description = description;
		setLastUpdated();
	}

	public String getGatewayAddress() {
		return gatewayInfo.getGatewayAddress();
	}

	public List<String> getAllGatewayAddresses() {
		// Sized for the primary address plus each backup; the primary is always first.
		List<String> gateways = new ArrayList<>(1 + gatewayInfo.getRedundantBackups().size());
		gateways.add(getGatewayAddress());
		gateways.addAll(gatewayInfo.getRedundantBackups());
		return gateways;
	}

	public GatewayInfoBean getGatewayInfo() {
		return gatewayInfo;
	}

	public void setGatewayInfo(GatewayInfoBean gatewayInfo) {
		// A null argument is ignored. When a bean already exists it is updated in place rather
		// than replaced, so every config sharing it sees the change.
		if (gatewayInfo != null) {
			if (this.gatewayInfo == null) {
				this.gatewayInfo = gatewayInfo;
			} else {
				this.gatewayInfo.updateFrom(gatewayInfo);
			}
		}
	}

	public BaseApplicationConfig getGatewayProjectInfo() {
		return gatewayProjectInfo;
	}

	public void setGatewayProjectInfo(BaseApplicationConfig gatewayProjectInfo) {
		BaseApplicationConfig old = this.gatewayProjectInfo;
		this.gatewayProjectInfo = gatewayProjectInfo;
		// Fired after the assignment; only the fallback link changes, and the shared
		// GatewayInfoBean stays as it was.
		getPcs().firePropertyChange("gatewayProjectInfo", old, gatewayProjectInfo);
	}

	public String getImagePath() {
		if (imagePath != null) {
			return imagePath;
		} else if (gatewayProjectInfo != null && gatewayProjectInfo.getImagePath() != null) {
			return gatewayProjectInfo.getImagePath();
		} else {
			return "";
		}
	}

	public void setImagePath(String imagePath) {
		// Uses the same effective-value check as setDescription, but fires no event and leaves
		// lastUpdated alone.
		if (getImagePath().equals(imagePath)) {
			return;
		}
		this.imagePath = imagePath;
	}

	public Long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated() {
		// Wall-clock milliseconds; set by the sharing constructor, setName and setDescription.
		lastUpdated = System.currentTimeMillis();
	}

	private PropertyChangeSupport getPcs() {
		// Created on first use because pcs is transient and no constructor sets it, so a config
		// read from JSON has none until now.
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		return pcs;
	}

	public void addDisplayPropsChangeListener(PropertyChangeListener listener) {
		// Registers for the four display properties; imagePath changes are not among them. Adding
		// the same listener twice means it is notified twice.
		getPcs().addPropertyChangeListener("gatewayProjectInfo", listener);
		getPcs().addPropertyChangeListener("description", listener);
		getPcs().addPropertyChangeListener("name", listener);
		getPcs().addPropertyChangeListener("favorite", listener);
	}

	public void removeDisplayPropsChangeListener(PropertyChangeListener listener) {
		getPcs().removePropertyChangeListener("gatewayProjectInfo", listener);
		getPcs().removePropertyChangeListener("description", listener);
		getPcs().removePropertyChangeListener("name", listener);
		getPcs().removePropertyChangeListener("favorite", listener);
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		boolean old = this.favorite;
		this.favorite = favorite;
		// Unlike setName and setDescription, this does not update lastUpdated.
		getPcs().firePropertyChange("favorite", old, favorite);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BaseApplicationConfig that = (BaseApplicationConfig) o;
		// Compares the stored description and image path, not the inherited ones, follows
		// gatewayProjectInfo recursively, and ignores lastUpdated.
		return Objects.equals(name, that.name) && Objects.equals(description, that.description) &&
			Objects.equals(gatewayInfo, that.gatewayInfo) && Objects.equals(imagePath, that.imagePath) &&
			Objects.equals(gatewayProjectInfo, that.gatewayProjectInfo) && favorite == that.favorite;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description, gatewayInfo, imagePath, gatewayProjectInfo, favorite);
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", BaseApplicationConfig.class.getSimpleName() + "[", "]")
			.add("name='" + name + "'")
			.add("description='" + description + "'")
			.add("gatewayInfo=" + gatewayInfo)
			.add("imagePath='" + imagePath + "'")
			.add("gatewayProjectInfo=" + gatewayProjectInfo)
			.add("favorite=" + favorite)
			.toString();
	}
}
