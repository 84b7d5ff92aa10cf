package com.garvozo.ignition.common;

/**
 * Minimal information for a session
 */
public record ConcurrencySessionInfo(String id, String ipAddress, String hostname, String username, long creationTime) {

}
