package com.garvozo.ignition.designer.propertyeditor.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyEditModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This is an adapter class for the PropertySet interface to give it get calls
 * with defaults and the other methods required in the PropertyEditModel so it can
 * be used as both the editable property set and the model.
 *
 */
public abstract class   PropertySetEditItem implements PropertyEditModel {
    @Override
    public PropertySet getConfiguration() {
        return properties;
    }

    protected PropertySet properties;
    protected PropertyChangeSupport changeSupport;

    // Tracks whether any property has been modified
    protected boolean modified;

    /**
     * Create a new edit item based on this property set.
     *
     */
    public PropertySetEditItem(PropertySet properties) {
        this.properties = properties;
    }

    /**
     * Get the name or id of this edit item.
     */
    public abstract String getName();

    public PropertySet getPropertySet() {
        return properties;
    }

    public boolean isModified() {
        return modified;
    }

    public <T> void set(Property<T> prop, T object) {
        // The raw old value is compared with the coerced new value, so a value that only changes
        // type, such as "5" to 5 for an Integer property, does not mark the item modified.
        Object oldValue = properties.get(prop);
        Object newValue = PropertyUtils.coerceUnchecked(prop, object);
        if (!Objects.equals(oldValue, newValue)) {
            // only set modified if they differ from each other
            modified = true;
        }

        // The value as passed in is stored, not the coerced one; coercion is left to the set.
        properties.set(prop, object);

        firePropertyChange(prop, oldValue, newValue);
    }

    public void remove(Property<?> prop) {
        Object oldValue = properties.get(prop);
        properties.remove(prop);
        // Any remove marks the item modified, even if the property was absent.
        modified = true;
        firePropertyChange(prop, oldValue, null);
    }

    @Nullable
    public <T> T getOrDefault(Property<T> prop) {
        // With no backing set, every property reads as its default.
        if (properties == null) {
            return prop.getDefaultValue();
        }
        return properties.getOrDefault(prop);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        change().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        change().removePropertyChangeListener(listener);
    }

    /**
     * Get property change support for this edit item, creating it if necessary.
     */
    protected PropertyChangeSupport change() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    /**
     * Wrapper to fire property change events.
     */
    protected void firePropertyChange(Property<?> property, Object oldValue, Object newValue) {
        // No listener has ever been added, so there is nothing to notify and no support object is
        // created.
        if (changeSupport != null) {
            changeSupport.firePropertyChange(property.getName(), oldValue, newValue);
        }
    }
}
