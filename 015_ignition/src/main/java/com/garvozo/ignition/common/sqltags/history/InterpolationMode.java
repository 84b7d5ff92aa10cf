package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Locale;

/**
 * An enum for specifying the type interpolation to be used when querying values from the store.
 */
public enum InterpolationMode implements Localized {
    /**
     * Declaration order is part of the int mapping in getIntValue and getTypeForValue, so new
     * constants must be added at the end.
     */
    Discrete,
    Analog,
    /**
     * Analog_Deadband is not treated as analog by isAnalog and so resolves to Discrete.
     */
    Analog_Deadband,

    Analog_Compressed,

    /**
     * Treated as analog for {@link DataTypeClass#Float} data and as discrete otherwise.
     */
    Auto;

    public int getIntValue() {
        return this.ordinal();
    }

    public static InterpolationMode getTypeForValue(int val) {
        // Throws ArrayIndexOutOfBoundsException for a negative value or one at or above the
        // constant count.
        return values()[val];
    }

    public boolean isAnalog(DataTypeClass dataType) {
        return this == InterpolationMode.Auto && dataType == DataTypeClass.Float ||
               this == InterpolationMode.Analog_Compressed ||
               this == InterpolationMode.Analog;
    }

    /**
     * Resolves this mode to either {@link #Analog_Compressed} or {@link #Discrete} for the given data type class.
     */
    public InterpolationMode getConcreteMode(DataTypeClass dataType) {
        return isAnalog(dataType) ? InterpolationMode.Analog_Compressed : InterpolationMode.Discrete;
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getString(locale, "enums.InterpolationMode." + name());
    }
}
