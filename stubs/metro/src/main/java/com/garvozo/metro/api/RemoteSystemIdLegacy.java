// Stands in for com.garvozo.metro.api.RemoteSystemIdLegacy of the gateway network library.
package com.garvozo.metro.api;

/**
 * The id of a connection from a gateway that identifies itself by network address only.
 */
public class RemoteSystemIdLegacy extends RemoteSystemId {
    private static final long serialVersionUID = 1L;

    public RemoteSystemIdLegacy(String networkAddress) {
        super(networkAddress, networkAddress);
    }

    @Override
    public String toString() {
        return id;
    }
}
