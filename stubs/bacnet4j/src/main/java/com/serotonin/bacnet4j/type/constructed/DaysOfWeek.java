// Stand-in for com.serotonin.bacnet4j.type.constructed.DaysOfWeek of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** One flag for each day of the week, Monday first. */
public class DaysOfWeek extends BitString {
    public DaysOfWeek(boolean[] value) {
        super(value);
    }
}
