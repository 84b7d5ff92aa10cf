/*
 * Gives each constant an int code, 0 through 4 and 99 for Other, and converts ints back to
 * constants with swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum COOLTYP {
    Notapplicable(0),
    Passiveaircoolingheatsink(1),
    Forcedaircoolingfanheatsink(2),
    Fluidcoolingwater(3),
    Heatpipe(4),
    Other(99);

    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public static COOLTYP swigToEnum(int swigValue) {
        COOLTYP[] swigValues = COOLTYP.class.getEnumConstants();
        // The direct index works for 0 to 4 since each matches its ordinal. For 99 the length
        // check fails against 6 entries and the loop locates Other.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            COOLTYP[] candidates = swigValues;
            int count = swigValues.length;

            for(int i = 0; i < count; ++i) {
                COOLTYP swigEnum = candidates[i];
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            // Unknown codes such as 5 or 98 end here.
            throw new IllegalArgumentException("No enum " + COOLTYP.class + " with value " + swigValue);
        }
    }

    private COOLTYP() {
        this.swigValue = SwigNext.next++;
    }

    /**
     * Stores the explicit code and sets the counter to the next integer, which is read only by the
     * no-argument constructor.
     */
    private COOLTYP(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private COOLTYP(COOLTYP swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    /**
     * Nested so that enum constructors can update the counter, which they cannot do with the
     * enum's own non-constant static fields.
     */
    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
