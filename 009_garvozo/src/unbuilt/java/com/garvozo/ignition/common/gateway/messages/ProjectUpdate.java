/*
 * Carries a project's edit count together with a UUID as one Serializable message, with both
 * values set in the constructor.
 */
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;
import java.util.UUID;

public class ProjectUpdate implements Serializable {

    long editCount;
    UUID uuid;

    public ProjectUpdate(long editCount, UUID uuid) {
        this.editCount = editCount;
        this.uuid = uuid;
    }

    public long getEditCount() {
        return editCount;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * With an edit count of 5 this prints "ProjectUpdated(editCount=5, uuid=...)" with the UUID's
     * own string form.
     */
    @Override
    public String toString() {
        return String.format("ProjectUpdated(editCount=%d, uuid=%s)", editCount, uuid);
    }
}
