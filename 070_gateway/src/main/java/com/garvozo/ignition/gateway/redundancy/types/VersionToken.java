/*
 * Holds a provider's version as a state id string, a new-data flag and optional serializable
 * details. compatible() compares only the state id, while equals() and hashCode() use all three
 * fields. The flag is read and changed through synchronized methods, and cloneVersion copies a
 * token into a new instance.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Contains information about the data version of a particular state provider. Abstracting this into an object allows
 * the logic to determine whether or not to pull any kind of data.
 */
public class VersionToken implements Serializable {

	/**
	 * This is the only field that compatible() compares. newToken() fills it with a random UUID
	 * string.
	 */
	String stateId; // What we *started* as
	boolean newDataAvailable = false;
	@Nullable
    Serializable versionDetails; // Bring in an arbitrary second level of versioning if desired

	public VersionToken(String newId) {
		this.stateId = newId;

	}

	public VersionToken(String newId, boolean newDataAvailable) {
		this.stateId = newId;
		this.newDataAvailable = newDataAvailable;
	}

	public VersionToken(String newId, boolean newDataAvailable, Serializable versionDetails) {
		this.stateId = newId;
		this.newDataAvailable = newDataAvailable;

		this.versionDetails = versionDetails;
	}

	/**
	 * Each call yields a fresh random id, so the new token is compatible only with itself, its
	 * clones, or tokens built with the same id string.
	 */
	public static VersionToken newToken() {
		return new VersionToken(UUID.randomUUID().toString());
	}

	public synchronized boolean newDataAvailable() {
		return newDataAvailable;
	}

	public synchronized void setNewDataAvailable() {
		newDataAvailable = true;
	}

	public synchronized void clearNewDataAvailable() {
		newDataAvailable = false;
	}

	public String getStateId() {
		return stateId;
	}

	public Serializable getVersionDetails() {
		return versionDetails;
	}

	/**
	 * A null argument gives false. Otherwise only the state ids are compared, so tokens whose flag
	 * or details differ still count as compatible.
	 */
	public boolean compatible(VersionToken other) {
		if (other == null) {
			return false;
		}

		return other.getStateId().equals(getStateId());
	}

	@Override
	public String toString() {
		return String.format("VersionToken[\"stateId\":\"%s\", \"newDataAvailable\":%b, \"versionDetailsClass\":\"%s\"]",
								stateId,
								newDataAvailable,
								(versionDetails == null) ? "null" : versionDetails.getClass().getSimpleName());
	}

	/**
	 * Uses the same three fields as equals(), so setting or clearing the flag changes both
	 * equality and the hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(stateId, newDataAvailable, versionDetails);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		VersionToken other = (VersionToken) obj;
		if (newDataAvailable != other.newDataAvailable) return false;
		if (stateId == null) {
			if (other.stateId != null) return false;
		} else if (!stateId.equals(other.stateId)) return false;
		if (versionDetails == null) {
			if (other.versionDetails != null) return false;
		} else if (!versionDetails.equals(other.versionDetails)) return false;

		return true;
	}

	/**
	 * Reads the flag through its synchronized getter. The details object is handed to the new
	 * token by reference, not copied.
	 */
	public static @Nullable VersionToken cloneVersion(VersionToken theVersion) {
		if (theVersion == null) {
			return null;
		} else {
			return new VersionToken(theVersion.getStateId(),
									theVersion.newDataAvailable(),
									theVersion.getVersionDetails());
		}
	}
}
