/*
 * Describes a user-named data property attached to an alarm. It is always bindable and never
 * advanced, has no default or description, and uses a fixed category. The name is kept as a raw
 * string rather than a localization key, and equality and hashing ignore case.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

public class AssociatedData implements AlarmProperty<Object> {
    private static final LocalizedString CATEGORY = new LocalizedString("SQLTag.Alarms.AssociatedData");
    Class<?> dtype;
    LocalizedString nameLS;
    int hashCode;

    public AssociatedData(String name,Class<?> dtype) {
        this.nameLS = LocalizedString.createRaw(name);
        this.dtype = dtype;
        // The hash comes from the lower-cased name, so "Speed" and "SPEED" hash alike, which is
        // consistent with the case-insensitive equals.
        this.hashCode = name.toLowerCase().hashCode();
    }

    @Override
    public Class<? extends Object> getType() {
        return dtype;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String getName() {
        return nameLS.toString();
    }

    @Override
    public LocalizedString getDisplayName() {
        return nameLS;
    }

    @Override
    public LocalizedString getCategory() {
        return CATEGORY;
    }

    @Override
    public LocalizedString getDescription() {
        return null;
    }

    @Override
    public boolean isBindable() {
        return true;
    }

    @Override
    public boolean isAdvanced() {
        return false;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Property with the same name, ignoring case, is equal to this one, even if it is of
        // another class.
        return obj != null && obj instanceof Property && ((Property)obj).getName().equalsIgnoreCase(getName());
    }
}
