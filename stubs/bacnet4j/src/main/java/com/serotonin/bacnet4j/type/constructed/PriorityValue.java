// Stand-in for com.serotonin.bacnet4j.type.constructed.PriorityValue of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.Null;
import java.util.Objects;

/** One slot of a priority array: Null when relinquished, else the commanded value. */
public class PriorityValue extends BaseType {
    private final Encodable value;

    public PriorityValue(Encodable value) {
        this.value = value == null ? Null.instance : value;
    }

    public Encodable getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PriorityValue p && p.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "PriorityValue(" + value + ")";
    }
}
