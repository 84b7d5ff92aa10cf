// Stand-in for com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

/** The BACnet DeviceObjectPropertyReference type; the driver names it only as a class, so it carries no members here. */
public class DeviceObjectPropertyReference extends BaseType {
}
