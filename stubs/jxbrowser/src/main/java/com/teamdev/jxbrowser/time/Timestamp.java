// Stand-in for the engine's time stamp (made by the protocol's Timestamp message).
package com.teamdev.jxbrowser.time;

/**
 * A moment, in milliseconds since the epoch.
 */
public interface Timestamp {

    /**
     * No moment (e.g. a cookie that expires with the session).
     */
    Timestamp NONE = fromMillis(0);

    static Timestamp fromMillis(long millis) {
        return com.teamdev.jxbrowser.time.internal.rpc.Timestamp.newBuilder().setMillis(millis).build();
    }

    long toMillis();
}
