/*
 * Holds one state update payload with its revision number; the sync managers queue these by
 * revision and hand them to a backup in StateUpdateTaskList batches.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;

/**
 * Simple class for the storage of a state update and the revision of the service module/provider that
 * generated it.
 */
public class StateUpdateTask implements Serializable {

    /**
     * Sentinel with revision -1 and no payload; getNextTasks returns it as the only element when
     * queued revisions do not follow on from the requested one.
     */
    public static final StateUpdateTask OUT_OF_DATE = new StateUpdateTask(-1,null);

    private static final long serialVersionUID = 1L;

    private long revision;
    private Serializable payload;

    public StateUpdateTask(long revision, Serializable payload) {
        this.revision = revision;
        this.payload = payload;
    }

    public StateUpdateTask(){}

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Serializable getPayload() {
        return payload;
    }

    public void setPayload(Serializable data) {
        this.payload = data;
    }

    @Override
    public String toString() {
        return String.format("UpdateTask[revision=%d, Message=%s]",revision,payload);
    }

    /**
     * Equal only when revisions match and the payloads compare equal through TypeUtilities.equals.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof StateUpdateTask && this.revision == ((StateUpdateTask)obj).revision
                && TypeUtilities.equals(this.payload,((StateUpdateTask)obj).getPayload());
    }
}
