// Stand-in for com.serotonin.bacnet4j.type.primitive.ObjectIdentifier of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;

/** Names a BACnet object by its type and instance number. */
public class ObjectIdentifier extends Primitive {
    private final ObjectType objectType;
    private final int instanceNumber;

    public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
        if (instanceNumber < 0 || instanceNumber > 0x3FFFFF) {
            throw new IllegalArgumentException("Illegal instance number: " + instanceNumber);
        }
        this.objectType = objectType;
        this.instanceNumber = instanceNumber;
    }

    public ObjectIdentifier(int objectType, int instanceNumber) {
        this(ObjectType.forId(objectType), instanceNumber);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier i && i.objectType.equals(objectType) && i.instanceNumber == instanceNumber;
    }

    @Override
    public int hashCode() {
        return objectType.hashCode() * 31 + instanceNumber;
    }

    @Override
    public String toString() {
        return objectType + " " + instanceNumber;
    }
}
