// Stand-in for com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.service.Service;

/** Base of the requests that the receiving device answers with an acknowledgement or an error. */
public abstract class ConfirmedRequestService extends Service {
}
