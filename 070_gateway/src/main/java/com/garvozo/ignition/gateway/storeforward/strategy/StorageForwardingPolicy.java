package com.garvozo.ignition.gateway.storeforward.strategy;

/**
 * Which of an engine's stores data is forwarded from: the primary (memory) store, the secondary
 * (disk) store, or both.
 */
public enum StorageForwardingPolicy {
    /**
     * Forward from the primary store and from the secondary store.
     */
    ALL,
    /**
     * Forward from the primary store only; the secondary store is not used for forwarding.
     */
    PRIMARY_ONLY,
    /**
     * Data goes to the secondary store first and is forwarded from there only.
     */
    SECONDARY_ONLY;

    /**
     * @return whether data may be forwarded from the secondary store
     */
    public boolean isSecondaryForwarding() {
        // Both ALL and SECONDARY_ONLY forward from the secondary store. A constant added later
        // counts as secondary forwarding unless it is excluded here.
        return this != PRIMARY_ONLY;
    }

    /**
     * @return whether data is forwarded from the secondary store only
     */
    public boolean onlyForwardFromSecondary() {
        return this == SECONDARY_ONLY;
    }
}
