// Stand-in for com.serotonin.bacnet4j.type.constructed.RouterEntry of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

/** The BACnet RouterEntry type; the driver names it only as a class, so it carries no members here. */
public class RouterEntry extends BaseType {
}
