// Stand-in for com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** Answers a ReadPropertyRequest with the property's value. */
public class ReadPropertyAck extends AcknowledgementService {
    private final ObjectIdentifier eventObjectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;
    private final Encodable value;

    public ReadPropertyAck(ObjectIdentifier eventObjectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value) {
        this.eventObjectIdentifier = eventObjectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.value = value;
    }

    public ObjectIdentifier getEventObjectIdentifier() {
        return eventObjectIdentifier;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public UnsignedInteger getPropertyArrayIndex() {
        return propertyArrayIndex;
    }

    /** The value, as the type the caller expects. */
    @SuppressWarnings("unchecked")
    public <T extends Encodable> T getValue() {
        return (T) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReadPropertyAck x && Objects.equals(x.eventObjectIdentifier, eventObjectIdentifier) && Objects.equals(x.propertyIdentifier, propertyIdentifier) && Objects.equals(x.propertyArrayIndex, propertyArrayIndex) && Objects.equals(x.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventObjectIdentifier, propertyIdentifier, propertyArrayIndex, value);
    }

    @Override
    public String toString() {
        return "ReadPropertyAck [" + "eventObjectIdentifier=" + eventObjectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "value=" + value + "]";
    }
}
