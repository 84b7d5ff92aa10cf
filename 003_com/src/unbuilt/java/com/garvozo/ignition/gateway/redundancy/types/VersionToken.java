package com.garvozo.ignition.gateway.redundancy.types;

import java.io.Serializable;
import java.util.UUID;

/**
 * Version made of a state id plus a revision. Revisions are only comparable when the state ids
 * match.
 */
public class VersionToken implements Serializable {

    /**
     * A unique id for a given snapshot model of state. Typically this should
     * be a UUID or a hostid + some kind of hash of the state data.
     */
    String stateId;

    /**
     * Starting at zero, this number will change with every update of the state.
     * A version is unique by the {@code stateId} + {@code revision}
     */
    long revision;

    /**
     * An optional payload that represents more complex version details.
     */
    Serializable versionDetails;

    public VersionToken(String newId,
            long revision) {
        this(newId, revision, null);
    }

    public VersionToken(String newId,
            long revision,
            Serializable versionDetails) {
        this.stateId = newId;
        this.revision = revision;
        this.versionDetails = versionDetails;
    }

    /**
     * Fresh identity starting at revision 0.
     */
    public static VersionToken newToken() {
        return new VersionToken(UUID.randomUUID().toString(), 0);
    }

    /**
     * Mutates in place and returns this, so every holder of the token sees the new revision.
     */
    public synchronized VersionToken incrementRevision() {
        revision++;
        return this;
    }

    public synchronized long getRevision() {
        return revision;
    }

    public String getStateId() {
        return stateId;
    }

    public Serializable getVersionDetails() {
        return versionDetails;
    }

    /**
     * Throws NullPointerException if the other token's stateId is null, and ignores revision and
     * details.
     */
    public boolean compatible(VersionToken other) {
        return other.getStateId().equals(getStateId());
    }

    @Override
    public String toString() {
        return String.format(
                "VersionToken [stateId=%s, revision=%s, versionDetailsClass=%s]", stateId,
                revision, (versionDetails == null) ?
                          "null" : versionDetails.getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit revision into 32 bits by XOR of its two halves.
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + ((stateId == null) ? 0 : stateId.hashCode());
        result = prime * result + ((versionDetails == null) ?
                                   0 :
                                   versionDetails.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        VersionToken other = (VersionToken) obj;
        // Equality needs the same revision, stateId and details; null fields are equal only to
        // null.
        if (revision != other.revision) return false;
        if (stateId == null) {
            if (other.stateId != null) return false;
        } else if (!stateId.equals(other.stateId)) return false;
        if (versionDetails == null) {
            if (other.versionDetails != null) return false;
        } else if (!versionDetails.equals(other.versionDetails)) return false;
        return true;
    }

}
