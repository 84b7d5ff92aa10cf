// Stand-in for com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** A value for a property of an object, with its array index and write priority when given. */
public class ObjectPropertyValue extends BaseType {
    private final ObjectIdentifier objectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;
    private final Encodable value;
    private final UnsignedInteger priority;

    public ObjectPropertyValue(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value, UnsignedInteger priority) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.value = value;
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

    public Encodable getValue() {
        return value;
    }

    public UnsignedInteger getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectPropertyValue x && Objects.equals(x.objectIdentifier, objectIdentifier) && Objects.equals(x.propertyIdentifier, propertyIdentifier) && Objects.equals(x.propertyArrayIndex, propertyArrayIndex) && Objects.equals(x.value, value) && Objects.equals(x.priority, priority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectIdentifier, propertyIdentifier, propertyArrayIndex, value, priority);
    }

    @Override
    public String toString() {
        return "ObjectPropertyValue [" + "objectIdentifier=" + objectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "value=" + value + ", " + "priority=" + priority + "]";
    }
}
