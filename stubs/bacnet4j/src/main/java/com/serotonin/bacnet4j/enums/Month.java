// Stand-in for com.serotonin.bacnet4j.enums.Month of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.enums;

/** A month of a BACnet Date; id 255 leaves it unspecified. */
public enum Month {
    JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6), JULY(7), AUGUST(8), SEPTEMBER(9), OCTOBER(10),
    NOVEMBER(11), DECEMBER(12), ODD_MONTHS(13), EVEN_MONTHS(14), UNSPECIFIED(255);

    private final byte id;

    Month(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }

    public static Month valueOf(byte id) {
        for (Month m : values()) {
            if (m.id == id) {
                return m;
            }
        }
        return UNSPECIFIED;
    }
}
