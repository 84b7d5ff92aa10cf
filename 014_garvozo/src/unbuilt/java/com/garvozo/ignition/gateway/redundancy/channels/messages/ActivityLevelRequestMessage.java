/*
 * Same ActivityLevel payload as its parent but tagged MSGID_NODE_ACTIVITY_LEVEL_REQUEST, setting
 * the inherited field directly.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

public class ActivityLevelRequestMessage extends ActivityLevelMessage {

    public ActivityLevelRequestMessage(ActivityLevel level) {
        super(Message.MSGID_NODE_ACTIVITY_LEVEL_REQUEST);
        this.level = level;
    }
}
