// Stand-in for com.serotonin.bacnet4j.enums.DayOfWeek of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.enums;

/** A day of the week of a BACnet Date, Monday being 1; id 255 leaves it unspecified. */
public enum DayOfWeek {
    MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7), UNSPECIFIED(255);

    private final int id;

    DayOfWeek(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static DayOfWeek valueOf(int id) {
        for (DayOfWeek d : values()) {
            if (d.id == id) {
                return d;
            }
        }
        return UNSPECIFIED;
    }
}
