/*
 * Message carrying one ActivityLevel, tagged MSGID_NODE_ACTIVITY_LEVEL unless a subclass supplies
 * another id through the protected constructor.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

public class ActivityLevelMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as Cold, so a message built without a level still reports one; package-private so
     * subclasses in this package can set it directly.
     */
    ActivityLevel level = ActivityLevel.Cold;

    public ActivityLevelMessage() {
        super(Message.MSGID_NODE_ACTIVITY_LEVEL);
    }

    protected ActivityLevelMessage(int msgid) {
        super(msgid);
    }

    public ActivityLevelMessage(ActivityLevel level) {
        this();
        this.level = level;
    }

    public ActivityLevel getLevel() {
        return level;
    }

    public void setLevel(ActivityLevel level) {
        this.level = level;
    }
}
