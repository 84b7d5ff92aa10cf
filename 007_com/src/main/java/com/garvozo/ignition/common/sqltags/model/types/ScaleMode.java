/*
 * Lists the value-scaling modes with integer codes 0 to 4, equal to declaration order, so
 * getTypeForValue indexes values() and returns null otherwise.
 */
package com.garvozo.ignition.common.sqltags.model.types;

public enum ScaleMode {
	Off(0),
    Linear(1),
    SquareRoot(2),
    ExponentialFilter(3),
    BitInversion(4);

    int intVal;

    ScaleMode(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return this.intVal;
    }

    public static ScaleMode getTypeForValue(int val) {
        ScaleMode[] allTypes = values();
        if (val >= 0 && val < allTypes.length)
            return allTypes[val];
        return null;
    }
}
