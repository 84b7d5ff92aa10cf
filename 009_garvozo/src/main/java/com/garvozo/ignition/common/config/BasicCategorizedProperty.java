/*
 * Descriptive property that also carries a list of allowed values, each paired with a display
 * name, for callers that offer a choice.
 */
package com.garvozo.ignition.common.config;

import java.util.List;

public class BasicCategorizedProperty<T> extends BasicDescriptiveProperty<T> implements CategorizedProperty<T> {

    /**
     * No constructor sets this, so getOptions returns null until setOptions is called; setOptions
     * keeps the caller's list instance rather than a copy.
     */
    List<Option<T>> options;

    public BasicCategorizedProperty() {
    }

    public BasicCategorizedProperty(String name, String displayNameKey, String categoryKey, Class<T> cls) {
        this(name, displayNameKey, categoryKey, cls, null);
    }

    public BasicCategorizedProperty(String name, String displayNameKey, String categoryKey, Class<T> cls, T defaultValue) {
        super(name, displayNameKey, categoryKey, cls, defaultValue);
    }

    public BasicCategorizedProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, Class<T> cls, T defaultValue) {
        super(name, displayNameKey, categoryKey, descriptionKey, cls, defaultValue);
    }

    @Override
    public List<Option<T>> getOptions() {
        return options;
    }

    public void setOptions(List<Option<T>> options) {
        this.options = options;
    }
}
