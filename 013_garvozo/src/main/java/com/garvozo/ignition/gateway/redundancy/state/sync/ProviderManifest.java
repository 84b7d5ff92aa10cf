package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.util.HashMap;
import java.util.UUID;

/**
 * The manifest of all state providers, and their versions. The manifest also has an optional
 * flag indicating if a push has been requested when a redundant node
 * makes the call to {@link StateSynchronizationService#synchronize(ProviderManifest, String)}.
 */
public class ProviderManifest extends HashMap<String, VersionToken> {
    private static final long serialVersionUID = 1L;

    private boolean hintPush = false;
    /**
     * Zero until set, so a manifest that never had its active time recorded reports zero
     * milliseconds.
     */
    private long nodeActiveMillis = 0;
    private boolean userForcedSync = false;
    public final String manifestId;

    public ProviderManifest() {
        super();
        // A fresh random id per manifest lets each synchronize round be told apart in logs and
        // toString output.
        manifestId = UUID.randomUUID().toString();
    }

    /**
     * Used to rebuild a manifest with a known id, so the receiving side sees the same manifestId
     * as the sender; the map entries and the other flags start empty or false.
     */
    public ProviderManifest(boolean hintPush, String manifestId) {
        this.hintPush = hintPush;
        this.manifestId = manifestId;
    }

    public boolean isPushRequested() {
        return hintPush;
    }

    /**
     * One-way flag: there is no way to clear a push request once set on this instance.
     */
    public void setPushRequested() {
        hintPush = true;
    }

    /**
     * The number of milliseconds since the node owning this manifest has transitioned to active state.
     *
     * @return the time that the active node has been active
     */
    public long getNodeActiveMillis() {
        return nodeActiveMillis;
    }

    /**
     * Sets the value indicating how long the active node has been the active node.
     */
    public void setNodeActiveMillis(long nodeActiveMillis) {
        this.nodeActiveMillis = nodeActiveMillis;
    }

    /**
     * Marks this manifest as belonging to a synchronization forced by the user.
     *
     * @param userForcedSync true if the user forced a synchronization
     */
    public void setUserForcedSync(boolean userForcedSync) {
        this.userForcedSync = userForcedSync;
    }

    public boolean isUserForcedSync() {
        return userForcedSync;
    }

    @Override
    public String toString() {
        // Includes the provider-to-version entries from the map itself after the flag fields.
        return "ProviderManifest{" +
            "manifestId=" + manifestId +
            ", hintPush=" + hintPush +
            ", nodeActiveMillis=" + nodeActiveMillis +
            ", userForcedSync=" + userForcedSync +
            ", " + super.toString() + "}";
    }
}
