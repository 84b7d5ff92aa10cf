// Stand-in for com.serotonin.bacnet4j.enums.MaxApduLength of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.enums;

/** The largest APDU a device accepts: 50, 128, 206, 480, 1024 or 1476 bytes. */
public enum MaxApduLength {
    UP_TO_50(0), UP_TO_128(1), UP_TO_206(2), UP_TO_480(3), UP_TO_1024(4), UP_TO_1476(5);

    private final int id;

    MaxApduLength(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
