/*
 * Holds an alarm property's metadata in mutable fields with plain getters and setters: name, value
 * type, default, localized display name, category and description, and the bindable and advanced
 * flags. Text fields can be given either as LocalizedString objects or as keys. The key forms
 * store null for a blank key, and the getXKey methods return null when no text is set. Identity
 * rests on the name alone: equals accepts any Property with the same name, and hashCode hashes the
 * lowercased name.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic mutable implementation of {@link AlarmProperty}.
 */
public class BasicAlarmProperty<T> implements AlarmProperty<T> {

    private Class<? extends T> type;
    private T defaultVal;
    private String name;
    private LocalizedString display;
    private LocalizedString category;
    private LocalizedString desc;
    private boolean bindable;
    private boolean advanced;

    public BasicAlarmProperty() {
    }

    /**
     * Copies everything from base except the display name, which comes from displayKey. Here only
     * a null key gives no display name, while the key-based constructor and setDisplayKey also
     * treat blank keys that way.
     */
    public BasicAlarmProperty(AlarmProperty<T> base, String displayKey) {
        this.name = base.getName();
        this.defaultVal = base.getDefaultValue();
        this.type = base.getType();
        this.display = displayKey == null ? null : new LocalizedString(displayKey);
        this.category = base.getCategory();
        this.desc = base.getDescription();
        this.bindable = base.isBindable();
        this.advanced = base.isAdvanced();
    }

    public BasicAlarmProperty(
            String name,
            Class<? extends T> type,
            T defaultVal,
            String displayKey,
            String categoryKey,
            String descKey,
            boolean bindable,
            boolean advanced) {
        this.name = name;
        this.type = type;
        this.defaultVal = defaultVal;
        // A null, empty or whitespace-only key leaves the field null instead of being wrapped.
        this.display = StringUtils.isBlank(displayKey) ? null : new LocalizedString(displayKey);
        this.category = StringUtils.isBlank(categoryKey) ? null : new LocalizedString(categoryKey);
        this.desc = StringUtils.isBlank(descKey) ? null : new LocalizedString(descKey);
        this.bindable = bindable;
        this.advanced = advanced;
    }

    public BasicAlarmProperty(
            String name,
            Class<? extends T> type,
            T defaultVal,
            LocalizedString display,
            LocalizedString category,
            LocalizedString desc,
            boolean bindable,
            boolean advanced) {
        this.name = name;
        this.type = type;
        this.defaultVal = defaultVal;
        this.display = display;
        this.category = category;
        this.desc = desc;
        this.bindable = bindable;
        this.advanced = advanced;
    }

    /**
     * Reads the same field as getDefaultValue; setDefaultVal writes the value both return.
     */
    public T getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(T defaultVal) {
        this.defaultVal = defaultVal;
    }

    public void setType(Class<? extends T> type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayKey(String displayKey) {
        this.display = StringUtils.isBlank(displayKey) ? null : new LocalizedString(displayKey);
    }

    public void setCategoryKey(String categoryKey) {
        this.category = StringUtils.isBlank(categoryKey) ? null : new LocalizedString(categoryKey);
    }

    public void setDescKey(String descKey) {
        this.desc = StringUtils.isBlank(descKey) ? null : new LocalizedString(descKey);
    }

    public void setBindable(boolean bindable) {
        this.bindable = bindable;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    @Override
    public Class<? extends T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultVal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocalizedString getDisplayName() {
        return display;
    }

    public String getDisplayKey() {
        // Returns the key behind the display name, or null if none is set, so a blank key given to
        // setDisplayKey reads back as null.
        return display == null ? null : display.getKey();
    }

    @Override
    public LocalizedString getCategory() {
        return category;
    }

    public String getCategoryKey() {
        return category == null ? null : category.getKey();
    }

    @Override
    public LocalizedString getDescription() {
        return desc;
    }

    public String getDescKey() {
        return desc == null ? null : desc.getKey();
    }

    @Override
    public boolean isBindable() {
        return bindable;
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Property) {
            // Matches any Property, of any class, whose name is exactly the same, so the name must
            // be set before equals or hashCode is called.
            return this.getName().equals(((Property<?>) obj).getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps the hash consistent with equals, since equal names give equal hashes.
        // Names that differ only in case, such as "SetpointA" and "setpointa", share a hash but
        // stay unequal.
        return getName().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
