/*
 * Encodes alarm state as a small integer in which bit 0 means acknowledged and bit 1 means active,
 * with Enabled and Disabled appended after the four standard states.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public enum AlarmState implements Localized {
    ClearUnacked(0), ClearAcked(1), ActiveUnacked(2), ActiveAcked(3),
    Enabled(4), Disabled(5);

    int state;

    AlarmState(int state) {
        this.state = state;
    }

    public boolean isAcked() {
        // The bit test gives, for example, true for ClearAcked (1) and ActiveAcked (3), and true
        // for Disabled (5, binary 101).
        return (state & 1) > 0;
    }

    public boolean isActive() {
        // The bit test gives true only for codes with bit 1 set, which are ActiveUnacked (2) and
        // ActiveAcked (3); Enabled (4) and Disabled (5) return false.
        return (state & 2) > 0;
    }

    public AlarmState acknowledge() {
        if (isAcked()) {
            return this;
        } else {
            // ClearUnacked maps to ClearAcked; any other unacknowledged state maps to ActiveAcked.
            if (this == ClearUnacked) return ClearAcked;
            else return ActiveAcked;
        }
    }

    public boolean isEquivilent(Object obj) {
        if (obj == null || !(obj instanceof AlarmState || obj instanceof Integer)) return false;

        if (obj instanceof AlarmState) {
            return obj == this;
        } else {
            // Integers are compared with the state code, so 3 matches ActiveAcked.
            return TypeUtilities.toInteger(obj).equals(state);
        }
    }

    public static AlarmState get(boolean clear, boolean ack) {
        if (clear) {
            if (ack)
                return ClearAcked;
            else
                return ClearUnacked;
        } else {
            if (ack)
                return ActiveAcked;
            else
                return ActiveUnacked;
        }
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        // The display text is localized through a bundle key built from the constant name.
        return BundleUtil.i18n(locale, "enums.AlarmState." + name());
    }


    public static List<AlarmState> standardStates() {
        // Returns an unmodifiable list of the four flag-based states from ClearUnacked to
        // ActiveAcked, leaving out Enabled and Disabled.
        return List.copyOf(EnumSet.range(ClearUnacked, ActiveAcked));
    }
}
