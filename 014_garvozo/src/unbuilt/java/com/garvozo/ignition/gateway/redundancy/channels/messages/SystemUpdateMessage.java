/*
 * Packs a run of state update tasks under MSGID_VERSION_UPDATE_TASK as a starting revision plus an
 * array of their payloads, and rebuilds the tasks on receipt with consecutive revision numbers.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemUpdateMessage extends Message {
    private static final long serialVersionUID = 1L;

    private long revisionId;
    /**
     * Null when no tasks were given; position i belongs to revision revisionId + i.
     */
    private Serializable[] payload;

    public SystemUpdateMessage() {
        super(Message.MSGID_VERSION_UPDATE_TASK);
    }

    public SystemUpdateMessage(long startVersion, List<StateUpdateTask> tasks) {
        super(Message.MSGID_VERSION_UPDATE_TASK);
        this.revisionId = startVersion;
        // A null or empty task list leaves payload null, so getTasks later returns null rather
        // than an empty list.
        if ((tasks != null) && (tasks.size() > 0)) {
            // The array is created as SRMessage[], so each stored payload must be an SRMessage.
            payload = new SRMessage[tasks.size()];
            for (int i = 0; i < tasks.size(); i++) {
                payload[i] = tasks.get(i).getPayload();
            }
        }
    }

    public long getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(long revId) {
        this.revisionId = revId;
    }

    public Serializable[] getPayload() {
        return payload;
    }

    public void setPayload(SRMessage[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return String.format("SystemUpdateMessage[revision=%d, Payload=%s]", revisionId, Arrays.toString(payload));
    }

    /**
     * Revisions are rebuilt from position: revisionId 40 with three payloads yields tasks at 40,
     * 41 and 42, and only the start value travels in the message.
     */
    public List<StateUpdateTask> getTasks() {
        if (payload == null) return null;

        List<StateUpdateTask> ret = new ArrayList<StateUpdateTask>(payload.length);
        for (int i = 0; i < payload.length; i++) {
            ret.add(new StateUpdateTask(revisionId + i, payload[i]));
        }
        return ret;
    }
}
