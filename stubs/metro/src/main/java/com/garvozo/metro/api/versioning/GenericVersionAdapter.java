// Stands in for com.garvozo.metro.api.versioning.GenericVersionAdapter of the gateway network library.
package com.garvozo.metro.api.versioning;

/**
 * Passes data through unchanged, for entities whose calls are the same in every version.
 */
public class GenericVersionAdapter implements VersionAdapter {
    @Override
    public Object adaptIncomingInvocation(int sourceVersion, Object data) {
        return data;
    }

    @Override
    public Object adaptOutgoingInvocation(int targetVersion, Object data) {
        return data;
    }
}
