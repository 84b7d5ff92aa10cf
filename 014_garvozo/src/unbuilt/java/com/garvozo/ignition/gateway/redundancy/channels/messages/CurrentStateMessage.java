/*
 * Reports a node's activity level, session count and project state, tagged MSGID_PING_CUR_STATE by
 * default; subclasses reuse the same payload under another id through the protected constructor.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

public class CurrentStateMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private fields; level and projState stay null unless set, and sessionCount starts at
     * 0.
     */
    ActivityLevel level;
    ProjectState projState;

    int sessionCount = 0;

    protected CurrentStateMessage(int msgid) {
        super(msgid);
    }

    public CurrentStateMessage() {
        super(Message.MSGID_PING_CUR_STATE);
    }

    /**
     * Does not set projState, so it remains null until setProjState is called.
     */
    public CurrentStateMessage(ActivityLevel level, int sessions) {
        super(Message.MSGID_PING_CUR_STATE);
        this.level = level;
        this.sessionCount = sessions;
    }

    public ActivityLevel getLevel() {
        return level;
    }

    public void setLevel(ActivityLevel level) {
        this.level = level;
    }

    public ProjectState getProjState() {
        return projState;
    }

    public void setProjState(ProjectState projState) {
        this.projState = projState;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessions) {
        this.sessionCount = sessions;
    }

    @Override
    public String toString() {
        // Null fields print as null rather than failing.
        return String.format("CurrentStateMessage[activity=%s, sessions=%d, projectstate=%s]", level, sessionCount, projState);
    }
}
