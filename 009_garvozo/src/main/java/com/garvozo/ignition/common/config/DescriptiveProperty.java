package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.i18n.LocalizedString;

/**
 * This sort of property has a friendly name. It can also have a category. If null, the
 * name should be used.
 */
public interface DescriptiveProperty<T> extends Property<T> {

    public LocalizedString getDisplayName();

    public LocalizedString getCategory();

    public LocalizedString getDescription();

}
