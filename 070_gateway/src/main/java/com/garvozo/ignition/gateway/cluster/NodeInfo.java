/*
 * Describes one cluster or redundancy node as a Serializable value: its address, HTTP addresses,
 * version, activity level, project state, active mode, edition, module hash and active time. Plain
 * setters fill it in, and a copy constructor makes a detached snapshot. equals and hashCode define
 * identity from only some of the fields.
 */
package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Details of a particular cluster/redundancy node
 */
public class NodeInfo implements Serializable {
    /**
     * Stays fixed when fields change, so Java serialization treats older and newer forms as
     * compatible and gives missing fields their default values.
     */
    private static final long serialVersionUID = 1L;

    String address;
    List<HttpURL> httpAddresses;
    Version version;
    ActivityLevel level;
    ProjectState projState;
    String activeMode;
    PlatformEdition edition;
    /**
     * Both longs stay at 0 until a setter or the copy constructor supplies a value.
     */
    long moduleHash = 0;
    long activeTime = 0;


    public NodeInfo() {
    }

    public NodeInfo(NodeInfo copy) {
        // A null source leaves every field at its default: null for the references and 0 for the
        // two longs.
        if (copy != null) {
            this.address = copy.address;
            // The list is copied, so later changes to the source's list do not show here. The
            // HttpURL elements themselves are shared.
            this.httpAddresses = copy.httpAddresses == null ? null : new ArrayList<>(copy.httpAddresses);
            this.version = copy.version;
            this.level = copy.level;
            this.projState = copy.projState;
            this.moduleHash = copy.moduleHash;
            this.activeTime = copy.activeTime;
            this.activeMode = copy.activeMode;
            this.edition = copy.edition;
        }
    }


    @Override
    public String toString() {
        // Reports only address, HTTP addresses, activity level and project state.
        return String.format("RedundancyNode(address=%s, httpAddresses=%s, activityLevel=%s, projectState=%s)",
                address, httpAddresses, level, projState);
    }


    public List<HttpURL> getHttpAddresses() {
        return httpAddresses;
    }


    public void setHttpAddresses(List<HttpURL> httpAddresses) {
        this.httpAddresses = httpAddresses;
    }


    public String getAddress() {
        return address;
    }


    public void setAddress(String address) {
        this.address = address;
    }


    public Version getVersion() {
        return version;
    }


    public void setVersion(Version version) {
        this.version = version;
    }


    public ActivityLevel getActivityLevel() {
        return level;

    }


    public void setActivityLevel(ActivityLevel level) {
        this.level = level;
    }


    public long getActiveTime() {
        return activeTime;
    }


    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }


    public ProjectState getProjectState() {
        return projState;
    }


    public void setProjectState(ProjectState projState) {
        this.projState = projState;
    }


    public long getModuleHash() {
        return moduleHash;
    }


    public void setModuleHash(long hash) {
        this.moduleHash = hash;
    }


    public String getActiveMode() {
        return activeMode;
    }


    public void setActiveMode(String activeMode) {
        this.activeMode = activeMode;
    }


    public PlatformEdition getEdition() {
        return edition;
    }


    public void setEdition(PlatformEdition edition) {
        this.edition = edition;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NodeInfo other) {
            // Address is compared ignoring case, so "NodeA" and "nodea" match. moduleHash,
            // activeTime, activeMode and edition are ignored, so nodes that differ only in those
            // count as equal.
            return TypeUtilities.equalsIgnoreCase(address, other.address) &&
                    TypeUtilities.equals(version, other.version) &&
                    TypeUtilities.equals(httpAddresses, other.httpAddresses) &&
                    level == other.level &&
                    projState == other.projState;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the case-insensitive hash of the address plus the same four other fields as equals,
        // so equal nodes always get equal hashes.
        return Objects.hash(TypeUtilities.hashCodeIgnoreCase(address), version, httpAddresses, level, projState);
    }
}
