/*
 * Describes how far back data may reach: unlimited, a plain cap, or a cap measured in one time
 * unit. The integer code round-trips through getTypeForValue, and codes 2 to 6 map onto TimeUnits
 * by offset.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Locale;

public enum AgeRestriction implements Localized{
	Unlimited(0),
    Capped(1),
    Capped_MS(2),
    Capped_Sec(3),
    Capped_Min(4),
    Capped_Hour(5),
    Capped_Day(6);

    int intVal;

    AgeRestriction(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return this.intVal;
    }

    public boolean isTimeRestriction() {
        return this.intVal > 1;
    }

    /**
     * Maps by position: Capped_Sec (3) reads TimeUnits.values()[1], while Unlimited and Capped
     * give null.
     */
    public TimeUnits getAsTimeUnits() {
        return isTimeRestriction() ? TimeUnits.values()[this.intVal - 2] : null;
    }

    /**
     * Unknown codes fall back to Unlimited instead of null.
     */
    public static AgeRestriction getTypeForValue(int val) {
        AgeRestriction[] allTypes = values();
        if (val >= 0 && val < allTypes.length)
            return allTypes[val];
        return Unlimited;
    }

    /**
     * Copies every constant after the first, so Unlimited is left out and six remain.
     */
    public static AgeRestriction[] cappedValues() {
        AgeRestriction[] ret = new AgeRestriction[(values()).length - 1];
        System.arraycopy(values(), 1, ret, 0, ret.length);

        return ret;
    }

    public String toString(Locale locale) {
        return BundleUtil.get().getString(locale, "enums.AgeRestriction." + name());
    }

}
