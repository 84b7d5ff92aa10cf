// Stand-in for com.serotonin.bacnet4j.type.constructed.PriorityArray of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import java.util.List;

/** The 16 priority slots of a commandable property; priority 1 is the first. */
public class PriorityArray extends BACnetArray<PriorityValue> {
    public PriorityArray() {
        super(16, new PriorityValue(Null.instance));
    }

    public PriorityArray(List<PriorityValue> values) {
        super(values);
        if (values.size() != 16) {
            throw new IllegalArgumentException("a priority array has 16 slots, not " + values.size());
        }
    }
}
