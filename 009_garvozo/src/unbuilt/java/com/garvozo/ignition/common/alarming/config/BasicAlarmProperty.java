/*
 * Holds one alarm property's metadata in mutable fields that the setters change and the
 * AlarmProperty getters return as stored. Display, category and description are kept as
 * LocalizedString objects built from bundle keys, and the matching Key getters read the key back
 * out, or give null when unset. The copy constructor takes everything from another property except
 * the display name, which it builds from the key it is given. Equality and hashing depend on the
 * name alone.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.commons.lang3.StringUtils;

/**
 * A configurable version of {@link AlarmProperty} whose type, name, default value and localized
 * display, category and description keys can be set directly.
 */
public class BasicAlarmProperty<T> implements AlarmProperty<T> {

    private Class<? extends T> type;
    private T defaultVal;
    private String name;
    /**
     * Each of these three stays null when no key was given; getDisplayKey, getCategoryKey and
     * getDescKey rely on that to return null.
     */
    private LocalizedString display;
    private LocalizedString category;
    private LocalizedString desc;
    private boolean bindable;
    private boolean advanced;

    /**
     * Leaves every field null or false; hashCode calls toLowerCase on the name, so setName must
     * come before any hashing.
     */
    public BasicAlarmProperty() {}

    /**
     * Copies name, default, type, category, description and both flags from base, but builds the
     * display name from displayKey instead; here only a null key leaves it unset, whereas a blank
     * string such as " " still yields a LocalizedString.
     */
    public BasicAlarmProperty(AlarmProperty<T> base, String displayKey) {
        this.name = base.getName();
        this.defaultVal = base.getDefaultValue();
        this.type = base.getType();
        this.display = (displayKey == null ? null : new LocalizedString(displayKey));
        this.category = base.getCategory();
        this.desc = base.getDescription();
        this.bindable = base.isBindable();
        this.advanced = base.isAdvanced();
    }

    public BasicAlarmProperty(String name, Class<? extends T> type, T defaultVal,
        String displayKey, String categoryKey, String descKey, boolean bindable, boolean advanced) {
        this.name = name;
        this.type = type;
        this.defaultVal = defaultVal;
        // StringUtils.isBlank counts null, empty and whitespace-only keys as blank, so null, ""
        // and "  " all leave the field null; the key setters below follow the same rule.
        this.display = (StringUtils.isBlank(displayKey) ? null : new LocalizedString(displayKey));
        this.category = (StringUtils.isBlank(categoryKey) ? null : new LocalizedString(categoryKey));
        this.desc = (StringUtils.isBlank(descKey) ? null : new LocalizedString(descKey));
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
        this.display = (StringUtils.isBlank(displayKey) ? null : new LocalizedString(displayKey));
    }

    public void setCategoryKey(String categoryKey) {
        this.category = (StringUtils.isBlank(categoryKey) ? null : new LocalizedString(categoryKey));
    }

    public void setDescKey(String descKey) {
        this.desc = (StringUtils.isBlank(descKey) ? null : new LocalizedString(descKey));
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
        return (display == null ? null : display.getKey());
    }

    @Override
    public LocalizedString getCategory() {
        return category;
    }

    public String getCategoryKey() {
        return (category == null ? null : category.getKey());
    }

    @Override
    public LocalizedString getDescription() {
        return desc;
    }

    public String getDescKey() {
        return (desc == null ? null : desc.getKey());
    }

    @Override
    public boolean isBindable() {
        return bindable;
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    /**
     * Any Property with the same name matches, not only another BasicAlarmProperty, and the name
     * comparison is case-sensitive.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof Property<?>) {
            return getName().equals(((Property<?>) obj).getName());
        }

        return false;
    }

    /**
     * Lowercasing gives names that differ only in case the same hash, so equal objects, which
     * share an exact name, always hash alike.
     */
    @Override
    public int hashCode() {
        return getName().toLowerCase().hashCode();
    }

}
