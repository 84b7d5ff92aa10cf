// Stand-in for the engine's protocol message helpers.
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.deps.com.google.protobuf.MessageLite;

/**
 * Helpers for the engine's protocol messages.
 */
public final class ProtobufMessages {

    private ProtobufMessages() {
    }

    /**
     * @return whether the message holds nothing but default values (an "empty" reply)
     */
    public static boolean isDefault(MessageLite message) {
        return message == null || message.equals(message.getDefaultInstanceForType());
    }
}
