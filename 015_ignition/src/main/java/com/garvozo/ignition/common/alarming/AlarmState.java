package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Bit 0 of the code marks acknowledged and bit 1 marks active. Enabled and Disabled set bit 2, and
 * Disabled also sets bit 0, so Disabled.isAcked() returns true.
 */
public enum AlarmState implements Localized {
    /**
     * Alarm is not active and not acknowledged.
     */
    ClearUnacked(0b000),
    /**
     * Alarm is not active but was acknowledged.
     */
    ClearAcked(0b001),
    /**
     * Alarm is active but is not acknowledged.
     */
    ActiveUnacked(0b010),
    /**
     * Alarm is active and was acknowledged.
     */
    ActiveAcked(0b011),
    Enabled(0b100),
    Disabled(0b101);

    int state;

    AlarmState(int state) {
        this.state = state;
    }

    public boolean isAcked() {
        return (state & 0b001) > 0;
    }

    public boolean isActive() {
        return (state & 0b010) > 0;
    }
    
    /**
     * Enabled is not acked and is not ClearUnacked, so it maps to ActiveAcked; Disabled is already
     * acked and is returned unchanged.
     */
    public AlarmState acknowledge() {
        if (isAcked())
            return this;
        else {
            if (this == ClearUnacked) {
                return ClearAcked;
            } else {
                return ActiveAcked;
            }
        }
    }

    /**
     * Functionally equivalent to {@code this.equals((AlarmState)obj)}, but the given
     * {@code obj} can be an {@code Integer} as well as an {@code AlarmState}.
     * 
     * @param obj - Integer or AlarmState instance.
     * @return {@code true} if equal
     */
    public boolean isEquivilent(Object obj) {
        if (!(obj instanceof AlarmState) && !(obj instanceof Integer)) {
            return false;
        } else if (obj instanceof AlarmState) {
            return obj == this;
        } else {
            // Integers are compared with the bit code, not the ordinal; 2 matches ActiveUnacked.
            return TypeUtilities.toInteger(obj).equals(this.state);
        }
    }
    
    /**
     * The first parameter means clear, not active, so get(false, true) is ActiveAcked.
     */
    public static AlarmState get(boolean clear, boolean ack) {
        if (clear)
            return (ack ? AlarmState.ClearAcked : AlarmState.ClearUnacked);
        else
            return (ack ? AlarmState.ActiveAcked : AlarmState.ActiveUnacked);
    }
    
    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }
    
    @Override
    public String toString(Locale locale) {
        // The display text comes from the bundle key "enums.AlarmState.<name>", so renaming a
        // constant breaks its lookup.
        return BundleUtil.i18n(locale, "enums.AlarmState." + this.name());
    }
    
    public static List<AlarmState> standardStates() {
    	// Covers only the four active/acked combinations in declaration order and leaves out
    	// Enabled and Disabled; the list is immutable.
    	return List.copyOf(EnumSet.range(ClearUnacked, ActiveAcked));
    }
}
