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
     * This one shared empty list is mutable, so it is never stored in a group; each group
     * gets its own empty list instead.
     */
    private static final ArrayList<HttpURL> EMPTY = new ArrayList<>(0);

    private List<HttpURL> masterAddresses;
    private List<HttpURL> backupAddresses;

    public GatewayAddressGroup() {
        this(null, null);
    }

    public GatewayAddressGroup(List<HttpURL> masterAddresses) {
        this(masterAddresses, null);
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
        this.masterAddresses = Objects.requireNonNullElseGet(masterAddresses, ArrayList::new);
    }

    public List<HttpURL> getBackupAddresses() {
        return backupAddresses;
    }

    public void setBackupAddresses(List<HttpURL> backupAddresses) {
        this.backupAddresses = Objects.requireNonNullElseGet(backupAddresses, ArrayList::new);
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
