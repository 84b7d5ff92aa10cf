/*
 * Property that adds a localized display name, category and description to a BasicProperty, built
 * either from resource keys or by copying another property. The key constructors wrap every key in
 * a LocalizedString, even a null key. The copy and name-and-class constructors may leave the
 * fields null, and the key getters turn a null field into a null key.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class BasicDescriptiveProperty<T> extends BasicProperty<T> implements DescriptiveProperty<T> {

    LocalizedString displayName;
    LocalizedString category;
    LocalizedString description;

    public BasicDescriptiveProperty() {
    }

    public BasicDescriptiveProperty(Property<T> copy) {
        super(copy);
        // A plain Property supplies no descriptive data, so all three fields stay null.
        if (copy instanceof DescriptiveProperty) {
            displayName = ((DescriptiveProperty)copy).getDisplayName();
            category = ((DescriptiveProperty)copy).getCategory();
            description = ((DescriptiveProperty)copy).getDescription();
        }
    }

    public BasicDescriptiveProperty(Property<T> copy, String categoryKey) {
        this(copy);
        // Replaces only the copied category; the display name and description keep their copied
        // values.
        category = new LocalizedString(categoryKey);
    }

    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls) {
        // The shorter constructors pass a null description key and default value, so description
        // becomes a LocalizedString built from null rather than null itself.
        this(name, displayNameKey, categoryKey, null, cls, null);
    }

    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls, T defaultValue) {
        this(name, displayNameKey, categoryKey, null, cls, defaultValue);
    }

    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, Class<? extends T> cls, T defaultValue) {
        super(name, cls, defaultValue);
        displayName = new LocalizedString(displayNameKey);
        category = new LocalizedString(categoryKey);
        description = new LocalizedString(descriptionKey);
    }

    public BasicDescriptiveProperty(String name, Class<? extends T> cls) {
        // Leaves the display name, category and description null.
        super(name, cls);
    }



    @Override
    public LocalizedString getDisplayName() {
        return displayName;
    }

    @Override
    public LocalizedString getCategory() {
        return category;
    }

    @Override
    public LocalizedString getDescription() {
        return description;
    }

    public void setDisplayName(LocalizedString displayName) {
        this.displayName = displayName;
    }

    public void setCategory(LocalizedString category) {
        this.category = category;
    }

    public String getDisplayNameKey() {
        return displayName == null ? null : displayName.getKey();
    }
    public String getCategoryKey() {
        return category == null ? null : category.getKey();
    }

    public String getDescriptionKey() {
        return description == null ? null : description.getKey();
    }

}
