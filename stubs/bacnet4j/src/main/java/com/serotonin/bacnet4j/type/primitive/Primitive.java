// Stand-in for com.serotonin.bacnet4j.type.primitive.Primitive of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

/** Base of the BACnet application-tagged primitive values. */
public abstract class Primitive extends Encodable {
}
