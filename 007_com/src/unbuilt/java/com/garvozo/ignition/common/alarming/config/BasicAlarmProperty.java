/*
 * Describes one alarm property: its name, value type, default value, whether it can be bound and
 * whether it is advanced, plus a localised display name, category and description built from
 * resource keys. Blank keys are stored as null LocalizedString fields, and the getXKey methods
 * turn those nulls back into null keys. Instances are mutable through setters and compare by name
 * against any Property.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.commons.lang3.StringUtils;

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
     * Copies every attribute from base except the display name, which comes from displayKey;
     * unlike the other constructor only a null key counts as absent, so an empty key still yields
     * a LocalizedString.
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

    public BasicAlarmProperty(String name,
        Class<? extends T> type, T defaultVal, String displayKey,
        String categoryKey, String descKey, boolean bindable, boolean advanced) {

        this.name = name;
        this.type = type;
        this.defaultVal = defaultVal;
        // A null, empty or whitespace-only key yields a null field rather than a LocalizedString;
        // the key setters below apply the same rule.
        this.display = StringUtils.isBlank(displayKey) ? null : new LocalizedString(displayKey);
        this.category = StringUtils.isBlank(categoryKey) ? null : new LocalizedString(categoryKey);
        this.desc = StringUtils.isBlank(descKey) ? null : new LocalizedString(descKey);
        this.bindable = bindable;
        this.advanced = advanced;
    }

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
        return this.defaultVal;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public LocalizedString getDisplayName() {
        return display;
    }

    public String getDisplayKey() {
        // Null when no display name was set, so callers get either a key or null without
        // inspecting the field.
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
        return this.bindable;
    }

    @Override
    public boolean isAdvanced() {
        return this.advanced;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null ) {
            return false;
        }

        // Equality holds with any Property implementation of the same name, compared
        // case-sensitively; type, default value and flags play no part.
        if ( obj instanceof Property ) {
            return this.getName().equals(((Property<?>)obj).getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing the lower-cased name keeps equal names on equal hashes; "Priority" and
        // "priority" share a hash even though equals reports them as different.
        return this.getName().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
