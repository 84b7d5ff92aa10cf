// Stand-in for the engine's protocol helpers.
package com.teamdev.jxbrowser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;

/**
 * Protocol helpers.
 */
public final class Protobuf {

    private Protobuf() {
    }

    /**
     * @return the empty message, set in a oneof to pick a case that carries no data
     */
    public static Empty empty() {
        return Empty.getDefaultInstance();
    }
}
