/*
 * Lists the comparison operators, each with an integer code. Each also has a localized display
 * name, read leniently from a resource bundle under "enums.ScanClassComparison." plus the constant
 * name. Codes turn back into constants by position.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ScanClassComparison implements Localized {
    Equal(0),
    Not_Equal(1),
    Less_Than(2),
    Less_Than_or_Eq(3),
    Greater_Than(4),
    Greater_Than_or_Eq(5),
    Any_Change(6);

    int intVal;

    /**
     * All values except the last one, {@link #Any_Change}.
     */
    public static ScanClassComparison[] comparisonValues() {
        // Copies every constant but the last, so this relies on Any_Change staying last: with
        // seven constants the result has six.
        ScanClassComparison[] v = new ScanClassComparison[ScanClassComparison.values().length - 1];
        System.arraycopy(values(), 0, v, 0, v.length);
        return v;
    }

    ScanClassComparison(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return intVal;
    }

    /**
     * Indexes values() by position, which matches intVal only while the codes run 0 to 6 in
     * declaration order. Any code outside that range, such as -1 or 7, gives Equal instead of
     * failing.
     */
    public static ScanClassComparison getTypeForValue(int val) {
        ScanClassComparison[] allTypes = ScanClassComparison.values();
        if (val < 0 || val >= allTypes.length) {
            return ScanClassComparison.Equal;
        } else {
            return allTypes[val];
        }
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.ScanClassComparison." + name());
    }

}
