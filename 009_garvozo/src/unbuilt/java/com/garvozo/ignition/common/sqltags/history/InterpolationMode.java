/*
 * Interpolation modes mapped to ints by ordinal; getTypeForValue reverses this and throws for
 * values outside 0 to 3.
 */
package com.garvozo.ignition.common.sqltags.history;

public enum InterpolationMode {
    Discrete, Analog, Analog_Deadband, Analog_Compressed;

    public int getIntValue(){
        return this.ordinal();
    }

    public static InterpolationMode getTypeForValue(int value){
        return values()[value];
    }
}
