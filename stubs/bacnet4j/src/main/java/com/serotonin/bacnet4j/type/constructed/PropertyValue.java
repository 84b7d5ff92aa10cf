// Stand-in for com.serotonin.bacnet4j.type.constructed.PropertyValue of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** A property's value, with its array index and write priority when given. */
public class PropertyValue extends BaseType {
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;
    private final Encodable value;
    private final UnsignedInteger priority;

    public PropertyValue(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value, UnsignedInteger priority) {
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.value = value;
        this.priority = priority;
    }

    public PropertyValue(PropertyIdentifier propertyIdentifier, Encodable value) {
        this(propertyIdentifier, null, value, null);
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
        return o instanceof PropertyValue x && Objects.equals(x.propertyIdentifier, propertyIdentifier) && Objects.equals(x.propertyArrayIndex, propertyArrayIndex) && Objects.equals(x.value, value) && Objects.equals(x.priority, priority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyIdentifier, propertyArrayIndex, value, priority);
    }

    @Override
    public String toString() {
        return "PropertyValue [" + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "value=" + value + ", " + "priority=" + priority + "]";
    }
}
