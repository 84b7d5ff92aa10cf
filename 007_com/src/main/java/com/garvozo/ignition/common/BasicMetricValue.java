/*
 * Holds one metric's value together with the localized name and units kept by the parent class. It
 * formats the value followed by a space and the units, so 42 with units ms gives "42 ms".
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;

public class BasicMetricValue extends MetricValue.AbstractMetricValue {
    private Object value;

    public BasicMetricValue(String nameKey, String unitsKey) {
        super(nameKey, unitsKey);
    }

    public BasicMetricValue(LocalizedString name, LocalizedString units, Object value) {
        super(name, units);
        this.value = value;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    @Override
    public String valueToString(Locale locale) {
        return String.format("%s%s",
                TypeUtilities.toStringLocalized(value, locale),
                getUnits() == null ? "" : " " + getUnits().toString(locale));
    }

    /**
     * Returns a new instance with the same name and units and leaves this one unchanged.
     */
    public BasicMetricValue updateValue(Object value) {
        return new BasicMetricValue(getName(), getUnits(), value);
    }

}
