/*
 * Defines the three access-rights settings, each paired with a stored integer, and maps that
 * integer back to a constant and each constant to a localized label looked up by its name.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum AccessRightsType implements Localized{
	Read_Only(0),
	Read_Write(1),
	Custom(2);

    int intVal;

    AccessRightsType(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return this.intVal;
    }

    /**
     * Indexes values() directly, which works because each code equals its declaration position;
     * out-of-range codes give null.
     */
    public static AccessRightsType getTypeForValue(int val) {
        AccessRightsType[] allTypes = values();
        if (val >= 0 && val < allTypes.length)
            return allTypes[val];
        return null;
    }

    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient("sqltags.enums.AccessRightsType." + name());
    }


}
