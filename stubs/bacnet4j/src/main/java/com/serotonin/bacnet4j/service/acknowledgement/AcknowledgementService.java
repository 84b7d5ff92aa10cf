// Stand-in for com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.service.Service;

/** Base of the acknowledgements that answer confirmed requests. */
public abstract class AcknowledgementService extends Service {
}
