// Stand-in for com.serotonin.bacnet4j.type.constructed.OptionalCharacterString of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

/** The BACnet OptionalCharacterString type; the driver names it only as a class, so it carries no members here. */
public class OptionalCharacterString extends BaseType {
}
