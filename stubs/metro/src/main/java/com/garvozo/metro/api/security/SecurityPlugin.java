// Stands in for com.garvozo.metro.api.security.SecurityPlugin of the gateway network library.
package com.garvozo.metro.api.security;

import com.garvozo.metro.api.RemoteSystemId;

/**
 * Decides whether an incoming connection is allowed.
 */
public interface SecurityPlugin {
    String id();

    /**
     * "SecurityOK" to allow the connection, "SecurityFail:" followed by the reason to refuse it,
     * or null when no decision could be made.
     */
    String checkConnection(RemoteSystemId connectionId, String remoteNetworkAddress);
}
