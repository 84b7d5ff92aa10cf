// Stand-in for com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** Asks a device for the value of a property, or of one element of it. */
public class ReadPropertyRequest extends ConfirmedRequestService {
    private final ObjectIdentifier objectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;

    public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
    }

    public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier) {
        this(objectIdentifier, propertyIdentifier, null);
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public UnsignedInteger getPropertyArrayIndex() {
        return propertyArrayIndex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReadPropertyRequest x && Objects.equals(x.objectIdentifier, objectIdentifier) && Objects.equals(x.propertyIdentifier, propertyIdentifier) && Objects.equals(x.propertyArrayIndex, propertyArrayIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }

    @Override
    public String toString() {
        return "ReadPropertyRequest [" + "objectIdentifier=" + objectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + "]";
    }
}
