// Stand-in for com.serotonin.bacnet4j.ServiceFuture of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;

/** The answer to a confirmed request. */
public interface ServiceFuture {
    /** Waits for the acknowledgement; throws when the device answers with an error or not at all. */
    <T extends AcknowledgementService> T get() throws BACnetException;
}
