// Stand-in for com.serotonin.bacnet4j.type.constructed.StatusFlags of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** The status flags of an object: in alarm, fault, overridden, out of service. */
public class StatusFlags extends BitString {
    public StatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
        super(new boolean[] {inAlarm, fault, overridden, outOfService});
    }

    public boolean isInAlarm() {
        return bit(0);
    }

    public boolean isFault() {
        return bit(1);
    }

    public boolean isOverridden() {
        return bit(2);
    }

    public boolean isOutOfService() {
        return bit(3);
    }
}
