/*
 * Holds a cluster node's address, HTTP addresses, session count, load factor, version and activity
 * level. Its load is the session count divided by the load factor, and compareTo orders nodes by
 * that load, so sorting puts the least loaded node first.
 */
package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data structure used to keep track of the status of a cluster node.
 */
public class NodeInfo implements Serializable, Comparable<NodeInfo> {

    private static final long serialVersionUID = 1L;

    String address;
    List<HttpURL> httpAddresses;
    int sessionCount;
    /**
     * Defaults to 1, which makes the load equal to the session count.
     */
    int loadFactor = 1;
    Version version;
    ActivityLevel level;

    public NodeInfo() {}

    public NodeInfo(NodeInfo copy) {
        address = copy.address;
        // Copies the address list into a new list, so later changes to either list do not reach
        // the other; version and level are shared references.
        httpAddresses = copy.httpAddresses == null ? null : new ArrayList<>(copy.httpAddresses);
        sessionCount = copy.sessionCount;
        version = copy.version;
        level = copy.level;
    }

    /**
     * The text omits version and load factor.
     */
    public String toString() {
        return String.format(
            "NodeInformation(address=%s, httpAddresses=%s, sessionCount=%d, activityLevel=%s)",
            address, httpAddresses, sessionCount, level);
    }

    public float getLoad() {
        return calculateLoad(sessionCount, loadFactor);
    }

    /**
     * A non-positive factor returns Integer.MAX_VALUE as a float, which places the node after real
     * loads; negative session counts clamp to 0, so 10 sessions with factor 4 give 2.5 and -3
     * sessions give 0.
     */
    public static float calculateLoad(int sessionCount, int loadFactor) {
        if (loadFactor <= 0) {
            return Integer.MAX_VALUE;
        }

        return (float) Math.max(0, sessionCount) / loadFactor;
    }

    /**
     * Compares loads with Float.compareTo, ascending; equal loads give 0.
     */
    public int compareTo(NodeInfo that) {
        return new Float(getLoad()).compareTo(that.getLoad());
    }

    public List<HttpURL> getHttpAddresses() {
        return httpAddresses;
    }

    public void setHttpAddresses(List<HttpURL> addr) {
        this.httpAddresses = addr;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public void setLoadFactor(int factor) {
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

    public void setActivityLevel(ActivityLevel activityLevel) {
        this.level = activityLevel;
    }

    /**
     * Matches the address ignoring case; version and the address list use TypeUtilities.equals,
     * level uses ==, and load factor and session count must be equal.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof NodeInfo)) return false;
        NodeInfo that = (NodeInfo) obj;
        return TypeUtilities.equalsIgnoreCase(this.address, that.address) &&
                TypeUtilities.equals(this.version, that.version) &&
                this.level == that.level &&
                this.loadFactor == that.loadFactor &&
                TypeUtilities.equals(this.httpAddresses, that.httpAddresses) &&
                this.sessionCount == that.sessionCount;
    }
}
