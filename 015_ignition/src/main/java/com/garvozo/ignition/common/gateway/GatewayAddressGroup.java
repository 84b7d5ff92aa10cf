package com.garvozo.ignition.common.gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A GatewayAddressGroup is a collection of {@link HttpURL}s for which to attempt to make a
 * connection to the gateway. The group is divided into two subsets: master and backup.
 */
public class GatewayAddressGroup implements Serializable {

    /**
     * This one shared empty list can be returned by the getters and is mutable; adding to a
     * returned list changes the default for every group that holds it.
     */
    private static final ArrayList<HttpURL> EMPTY = new ArrayList<>(0);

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

    /**
     * This returns the stored list itself and not a copy.
     */
    public List<HttpURL> getMasterAddresses() {
        return masterAddresses;
    }

    public void setMasterAddresses(List<HttpURL> masterAddresses) {
        // A null argument becomes an empty list, so the getters and getCombined never see null.
        this.masterAddresses = Objects.requireNonNullElse(masterAddresses, EMPTY);
    }

    public List<HttpURL> getBackupAddresses() {
        return backupAddresses;
    }

    public void setBackupAddresses(List<HttpURL> backupAddresses) {
        this.backupAddresses = Objects.requireNonNullElse(backupAddresses, EMPTY);
    }

    /**
     * Masters come first, then backups, in a new list; duplicates are kept.
     */
    public List<HttpURL> getCombined() {
        List<HttpURL> combined = new ArrayList<>();
        combined.addAll(masterAddresses);
        combined.addAll(backupAddresses);
        return combined;
    }

    @Override
    public String toString() {
        return "GatewayAddressGroup{" +
            "masterAddresses=" + masterAddresses +
            ", backupAddresses=" + backupAddresses +
            '}';
    }
}
