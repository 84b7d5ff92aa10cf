// Stand-in for com.serotonin.bacnet4j.type.constructed.EventTransitionBits of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** One flag for each event transition: to offnormal, to fault, to normal. */
public class EventTransitionBits extends BitString {
    public EventTransitionBits(boolean toOffnormal, boolean toFault, boolean toNormal) {
        super(new boolean[] {toOffnormal, toFault, toNormal});
    }

    public boolean isToOffnormal() {
        return bit(0);
    }

    public boolean isToFault() {
        return bit(1);
    }

    public boolean isToNormal() {
        return bit(2);
    }
}
