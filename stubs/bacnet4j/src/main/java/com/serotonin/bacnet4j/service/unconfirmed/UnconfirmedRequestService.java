// Stand-in for com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedRequestService of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.service.Service;

/** Base of the requests that nobody answers. */
public abstract class UnconfirmedRequestService extends Service {
}
