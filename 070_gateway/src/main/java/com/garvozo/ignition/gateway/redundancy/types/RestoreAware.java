package com.garvozo.ignition.gateway.redundancy.types;

/**
 * A synchronized state provider that must know when the redundancy system is restoring its state
 * from the peer, so that changes made by the restore are not treated as local changes and sent
 * back to the peer.
 */
public interface RestoreAware {

    /**
     * Set to true before the restore starts and to false once it has finished.
     */
    void setRestoreInProgress(boolean restoreInProgress);

    /**
     * @return true while a restore from the peer is under way
     */
    boolean isRestoreInProgress();
}
