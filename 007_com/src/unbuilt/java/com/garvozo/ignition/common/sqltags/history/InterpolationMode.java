/*
 * Lists the interpolation modes, maps each mode to and from its ordinal, and renders a localized
 * label from the bundle key "enums.InterpolationMode." followed by the constant name.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum InterpolationMode implements Localized {
    Discrete,
    Analog,
    Analog_Deadband,
    Analog_Compressed,
    Auto;

    public int getIntValue() {
        return ordinal();
    }

    public static InterpolationMode getTypeForValue(int value) {
        // A value outside 0 to 4 throws ArrayIndexOutOfBoundsException. Reordering the constants
        // changes every int mapping.
        return InterpolationMode.values()[value];
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getString(locale, "enums." + getClass().getSimpleName() + "." + name());
    }
}
