// Stand-in for the public enum MediaReceiverState of the JxBrowser engine; its constants are those the
// engine's protocol enum (MediaReceiverState.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.cast;

public enum MediaReceiverState {
    AVAILABLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    UNAVAILABLE
}
