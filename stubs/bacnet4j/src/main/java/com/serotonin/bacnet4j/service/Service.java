// Stand-in for com.serotonin.bacnet4j.service.Service of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service;

import com.serotonin.bacnet4j.type.constructed.BaseType;

/** Base of the BACnet service requests and acknowledgements. */
public abstract class Service extends BaseType {
}
