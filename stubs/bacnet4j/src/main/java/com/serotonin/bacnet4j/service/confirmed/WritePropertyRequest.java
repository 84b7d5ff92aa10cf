// Stand-in for com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** Asks a device to write the value of a property, or of one element of it, at a priority. */
public class WritePropertyRequest extends ConfirmedRequestService {
    private final ObjectIdentifier objectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;
    private final Encodable propertyValue;
    private final UnsignedInteger priority;

    public WritePropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable propertyValue, UnsignedInteger priority) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.propertyValue = propertyValue;
        this.priority = priority;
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

    public Encodable getPropertyValue() {
        return propertyValue;
    }

    public UnsignedInteger getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WritePropertyRequest x && Objects.equals(x.objectIdentifier, objectIdentifier) && Objects.equals(x.propertyIdentifier, propertyIdentifier) && Objects.equals(x.propertyArrayIndex, propertyArrayIndex) && Objects.equals(x.propertyValue, propertyValue) && Objects.equals(x.priority, priority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectIdentifier, propertyIdentifier, propertyArrayIndex, propertyValue, priority);
    }

    @Override
    public String toString() {
        return "WritePropertyRequest [" + "objectIdentifier=" + objectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "propertyValue=" + propertyValue + ", " + "priority=" + priority + "]";
    }
}
