/*
 * Holds two lists of HttpURL addresses, master and backup. Null is never stored: a null list is
 * replaced by a shared empty list. The getters return the stored list objects themselves, and
 * getCombined returns a new list.
 */
package com.garvozo.ignition.common.gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of master addresses and a list of backup addresses.
 *
 */
public class GatewayAddressGroup implements Serializable {

	/**
	 * This single empty list is the default for every instance, both from the constructors and
	 * from null passed to the setters.
	 */
	private static final ArrayList<HttpURL> EMPTY = new ArrayList<HttpURL>(0);
	private List<HttpURL> masterAddresses;
	private List<HttpURL> backupAddresses;

	public GatewayAddressGroup() {
		this(EMPTY, EMPTY);
	}

	public GatewayAddressGroup(List<HttpURL> masterAddresses) {
		this(masterAddresses, EMPTY);
	}

	public GatewayAddressGroup(List<HttpURL> masterAddresses, List<HttpURL> backupAddresses) {
		setMasterAddresses(masterAddresses);
		setBackupAddresses(backupAddresses);
	}

	public List<HttpURL> getMasterAddresses() {
		return masterAddresses;
	}

	public void setMasterAddresses(List<HttpURL> masterAddresses) {
		if (masterAddresses == null) {
			this.masterAddresses = EMPTY;
		} else {
			this.masterAddresses = masterAddresses;
		}
	}

	public List<HttpURL> getBackupAddresses() {
		return backupAddresses;
	}

	public void setBackupAddresses(List<HttpURL> backupAddresses) {
		if (backupAddresses == null) {
			this.backupAddresses = EMPTY;
		} else {
			this.backupAddresses = backupAddresses;
		}
	}

	/**
	 * Masters always come first and backups second in a new list built on each call. For example,
	 * masters [a, b] and backups [c] give [a, b, c].
	 */
	public List<HttpURL> getCombined() {
		List<HttpURL> combined = new ArrayList<HttpURL>();
		combined.addAll(masterAddresses);
		combined.addAll(backupAddresses);
		return combined;
	}
}
