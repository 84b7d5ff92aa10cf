/*
 * Maps an address string to a native long handle, possibly throwing.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

@FunctionalInterface
public interface HandleFetcher {
    long fetchHandle(String address) throws Exception;
}
