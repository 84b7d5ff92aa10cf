// Stand-in for com.serotonin.bacnet4j.enums.MaxSegments of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.enums;

/** The most segments of a segmented message a device accepts. */
public enum MaxSegments {
    UNSPECIFIED(0), UP_TO_2(1), UP_TO_4(2), UP_TO_8(3), UP_TO_16(4), UP_TO_32(5), UP_TO_64(6), MORE_THAN_64(7);

    private final int id;

    MaxSegments(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
