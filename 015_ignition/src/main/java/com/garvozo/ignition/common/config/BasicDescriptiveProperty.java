package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.commons.lang3.StringUtils;

/**
 * The basic descriptive property.
 *
 * @param <T> the generic type
 */
public class BasicDescriptiveProperty<T> extends BasicProperty<T> implements DescriptiveProperty<T> {
    private static final long serialVersionUID = 1L;
    LocalizedString displayName;
    LocalizedString category;
    LocalizedString description;
    /**
     * Instantiates a new basic descriptive property.
     */
    public BasicDescriptiveProperty() {
        super();
    }

    /**
     *
     * @param copy copies properties from this property.
     */
    public BasicDescriptiveProperty(Property<T> copy) {
        super(copy);
        // Display texts are copied only from descriptive sources; otherwise they stay null.
        if (copy instanceof DescriptiveProperty) {
            DescriptiveProperty<T> property = (DescriptiveProperty<T>) copy;
            this.displayName = property.getDisplayName();
            this.category = property.getCategory();
            this.description = property.getDescription();
        }
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param copy the copy
     * @param categoryKey the category key
     */
    public BasicDescriptiveProperty(Property<T> copy, String categoryKey) {
        this(copy);
        // Overrides whatever category the copied property had.
        this.category = new LocalizedString(categoryKey);
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param name           the name
     * @param displayNameKey the display name key
     * @param categoryKey    the category key
     * @param cls            the cls
     */
    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls) {
        this(name, displayNameKey, categoryKey, null, cls, null);
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param name           the name
     * @param displayNameKey the display name key
     * @param categoryKey    the category key
     * @param cls            the cls
     * @param defaultValue   the default value
     */
    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls, T defaultValue) {
        this(name, displayNameKey, categoryKey, null, cls, defaultValue);
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param name           the name
     * @param displayNameKey the display name key
     * @param categoryKey    the category key
     * @param descriptionKey the description key
     * @param cls            the cls
     * @param defaultValue   the default value
     */
    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, Class<? extends T> cls, T defaultValue) {
        super(name, cls, defaultValue);
        // A blank key falls back to the raw property name, so the display name is never null here.
        displayName = StringUtils.isBlank(displayNameKey) ? LocalizedString.createRaw(name)
                                                          : new LocalizedString(displayNameKey);
        category = new LocalizedString(categoryKey);
        description = new LocalizedString(descriptionKey);
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param name         the name
     * @param displayName  the display name
     * @param category     the category
     * @param description  the description
     * @param cls          the cls
     * @param defaultValue the default value
     */
    public BasicDescriptiveProperty(String name, LocalizedString displayName, LocalizedString category, LocalizedString description, Class<? extends T> cls, T defaultValue) {
        super(name, cls, defaultValue);
        this.displayName = displayName;
        this.category = category;
        this.description = description;
    }

    /**
     * Instantiates a new basic descriptive property.
     *
     * @param name the name
     * @param cls  the cls
     */
    public BasicDescriptiveProperty(String name, Class<? extends T> cls) {
        // Leaves displayName, category and description null; the key getters then return null.
        super(name, cls);
    }

    /** {@inheritDoc} */
    @Override
    public LocalizedString getDisplayName() {
        return displayName;
    }

    /** {@inheritDoc} */
    @Override
    public LocalizedString getCategory() {
        return category;
    }

    /** {@inheritDoc} */
    @Override
    public LocalizedString getDescription() {
        return description;
    }

    /**
     * Sets the display name.
     *
     * @param displayName the new display name
     */
    public void setDisplayName(LocalizedString displayName) {
        // Null resets the display name to the raw property name rather than storing null.
        this.displayName = displayName == null ? LocalizedString.createRaw(getName()) : displayName;
    }

    public void setCategory(LocalizedString category) {
        this.category = category;
    }

    public String getDisplayNameKey() {
        // Null-safe; returns null if no display name has been set.
        return displayName == null ? null : displayName.getKey();
    }

    public String getCategoryKey() {
        return category == null ? null : category.getKey();
    }

    public String getDescriptionKey() {
        return description == null ? null : description.getKey();
    }

    public void setDescription(LocalizedString description) {
        this.description = description;
    }
}
