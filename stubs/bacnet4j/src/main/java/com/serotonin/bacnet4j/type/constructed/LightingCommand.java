// Stand-in for com.serotonin.bacnet4j.type.constructed.LightingCommand of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

/** The BACnet LightingCommand type; the driver names it only as a class, so it carries no members here. */
public class LightingCommand extends BaseType {
}
