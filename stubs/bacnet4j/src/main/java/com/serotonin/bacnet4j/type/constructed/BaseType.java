// Stand-in for com.serotonin.bacnet4j.type.constructed.BaseType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

/** Base of the BACnet constructed types. */
public abstract class BaseType extends Encodable {
}
