// Stand-in for com.serotonin.bacnet4j.type.constructed.AuthenticationFactorFormat of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

/** The BACnet AuthenticationFactorFormat type; the driver names it only as a class, so it carries no members here. */
public class AuthenticationFactorFormat extends BaseType {
}
