/*
 * Current-state message sent under MSGID_VERSION_BAD_INCOMPATIBLE whose project state is set to
 * Incompatible at construction, while the level and session count come from the caller.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

public class IncompatibleStateMessage extends CurrentStateMessage {
    private static final long serialVersionUID = 1L;

    public IncompatibleStateMessage(ActivityLevel level, int sessions) {
        super(Message.MSGID_VERSION_BAD_INCOMPATIBLE);
        this.setLevel(level);
        this.setSessionCount(sessions);
        this.setProjState(ProjectState.Incompatible);
    }
}
