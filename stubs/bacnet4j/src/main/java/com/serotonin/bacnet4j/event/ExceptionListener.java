// Stand-in for com.serotonin.bacnet4j.event.ExceptionListener of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

/** Told of the errors that a local device meets while it handles messages. */
public interface ExceptionListener {
    void unimplementedVendorService(UnsignedInteger vendorId, UnsignedInteger serviceNumber, ByteQueue queue);

    void receivedException(Exception e);

    void receivedThrowable(Throwable t);
}
