// Stand-in for com.serotonin.bacnet4j.RemoteDeviceFuture of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;

/** A remote device that is being looked for. */
public interface RemoteDeviceFuture {
    /** Waits at most that long for the device to announce itself. */
    RemoteDevice get(long timeoutMillis) throws BACnetException;
}
