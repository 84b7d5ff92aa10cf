// Stands in for com.garvozo.metro.api.versioning.VersionAdapter of the gateway network library.
package com.garvozo.metro.api.versioning;

/**
 * Adapts the data of calls between versions of a service or intent: incoming data from a caller
 * of an older version, outgoing data for a receiver of an older version.
 */
public interface VersionAdapter {
    Object adaptIncomingInvocation(int sourceVersion, Object data);

    Object adaptOutgoingInvocation(int targetVersion, Object data);
}
