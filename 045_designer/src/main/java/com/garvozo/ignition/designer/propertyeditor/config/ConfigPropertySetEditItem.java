/*
 * Limits an edit item to a list of applicable properties. currentProps is a separate set built
 * from those properties, each holding its value or default from the full set; when the list is
 * null it is the full set itself. set and remove write to both sets, and setApplicableProps
 * rebuilds the view.
 */
package com.garvozo.ignition.designer.propertyeditor.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.List;

public abstract class ConfigPropertySetEditItem extends PropertySetEditItem {

    private List<Property<?>> applicableProps;
    protected PropertySet currentProps;

    public ConfigPropertySetEditItem(PropertySet properties, List<Property<?>> applicableProps) {
        super(properties);
        this.applicableProps = applicableProps;
        updateCurrentProps();
    }

    /**
     * Rebuilt from scratch on each call. No edits are lost, because every write also went to the
     * full set.
     */
    protected void updateCurrentProps() {
        if (applicableProps != null) {
            BasicPropertySet.Builder builder = new BasicPropertySet.Builder();
            applicableProps.forEach(p -> builderHelper(builder, p));
            currentProps = builder.build();
        } else {
            currentProps = properties;
        }
    }

    /**
     * Generic helper so that the property and its value share one type T when passed to the
     * builder.
     */
    private <T> void builderHelper(BasicPropertySet.Builder builder, Property<T> p) {
        builder.set(p, properties.getOrDefault(p));
    }

    public List<Property<?>> getApplicableProps() {
        return applicableProps;
    }

    public void setApplicableProps(List<Property<?>> applicableProps) {
        this.applicableProps = applicableProps;
        updateCurrentProps();
    }

    public PropertySet getCurrentProps() {
        return currentProps;
    }

    @Override
    public <T> void set(Property<T> prop, T object) {
        // Skipped when both are the same set. Writing first would make super.set read the new
        // value as the old one, so it would not mark the item modified or report the real old
        // value.
        if (currentProps != properties) {
            currentProps.set(prop, object);
        }
        super.set(prop, object);
    }

    @Override
    public void remove(Property<?> prop) {
        currentProps.remove(prop);
        super.remove(prop);
    }

}
