package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layers an edit diff over a source set: reads prefer the diff, and writes go only to the diff
 * until mergeDiffToSource.
 */
public class PropertySetConfig implements PropertySetEdit, ObservablePropertySet {

    private static LoggerEx logger = LoggerEx.newBuilder().build(PropertySetConfig.class);
    protected PropertySet source;
    protected PropertySetDiff edit;

    /**
     * Transient and created lazily; it stays null until a listener is added, so nothing is fired
     * before then.
     */
    private transient java.beans.PropertyChangeSupport changeSupport;

    public static PropertySetConfig create(PropertySet source) {
        // Returns an existing PropertySetConfig as is, so configs are not nested.
        return source instanceof PropertySetConfig ? (PropertySetConfig) source : new PropertySetConfig(source);
    }

    public PropertySetConfig(PropertySet source, PropertySetDiff editTarget) {
        // Null arguments become empty sets, so source and edit are never null.
        this.source = source == null ? new BasicPropertySet() : source;
        this.edit = editTarget == null ? new PropertySetDiff() : editTarget;
    }

    public PropertySetConfig(PropertySet source) {
        this(source, new PropertySetDiff());
    }

    public PropertySet getSource() {
        return source;
    }

    public PropertySetDiff getEdit() {
        return edit;
    }

    protected PropertySetDiff createDiff() {
        return new PropertySetDiff();
    }

    /**
     * Merge all pending changes to this instance's backing source set.
     */
    public void mergeDiffToSource() {
        logger.debugf("Merging edit: %s into source: %s", edit, source);
        source.merge(edit, true);
        // A fresh diff is made after the merge so the merged changes are not applied twice.
        edit = createDiff();
    }

    /**
     * Discard all pending changes to an instance's backing set.
     */
    public void discardChanges() {
        logger.debugf("Discarding changes: %s", edit);
        edit = createDiff();
    }

    public Set<Property<?>> getModified() {
        return edit.getModified();
    }

    @Override
    public <T> T get(Property<T> prop) {
        logger.tracef("Get: %s", prop);
        // A local removal hides the value unless the property is inherited. In that case the
        // parent value is used instead, as goToSuper decides.
        if (isRemoved(prop) && !isInherited(prop)) {
            return null;
        }

        T diffVal = null;
        if (isModified(prop)) {
            diffVal = edit.get(prop);
        }
        // A null stored in the diff is treated as unset and falls through to the source.
        if (diffVal != null) {
            return diffVal;
        }
        if (goToSuper(prop)) {
            return getSuperValue(prop);
        }
        return source.get(prop);
    }

    /**
     * Retrieves the value of the given property from this PS's underlying source/parent.
     *
     * @param prop target property
     *
     * @return the property's parent value. Note this may be inherited from beyond its parent,
     * in the case of a multi-level extension.
     */
    protected <T> T getSuperValue(Property<T> prop) {
        // Only extended sources have a parent; for any other source this returns null.
        return source instanceof AbstractExtendedPropertySet
            ? ((AbstractExtendedPropertySet<?>) source).getParentProperty(prop)
            : null;
    }

    /**
     * The inverse of merging... if a property in our edit set has been removed
     * and we extend another PropertySet, then we will consult the super value
     * for that property if it is flagged as being inherited.
     *
     * @param prop the property to test
     * @return true if the property request should consult the super set
     * instead...
     */
    protected boolean goToSuper(Property<?> prop) {
        return isRemoved(prop) && isInherited(prop) && source instanceof AbstractExtendedPropertySet;
    }

    /**
     * Get the value for a given property, if it doesn't exist, return the default.
     *
     * @param prop target property
     * @param <T> property type specifier
     *
     * @return either the property value, or, if none exists, its default value
     */
    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return getOrElse(prop, prop.getDefaultValue());
    }

    /**
     * Gets the value for a property. If no such property value exists, returns a designated alternative.
     *
     * @param property property to look for
     * @param value    alternative value if property is missing
     * @param <T>      property value type
     *
     * @return property value, or the given alternative if the property is missing
     */
    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        // Returns the stored value even when it is null, as long as contains reports the property.
        return contains(property) ? get(property) : value;
    }

    protected void setImpl(Property prop, Object val) {
        // The old value is read before the diff changes so the event carries the true previous
        // value.
        Object oldValue = get(prop);
        edit.set(prop, val);
        firePropertyChange(prop, oldValue, val);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        logger.debugf("Set: %s, %s", prop, value);
        setImpl(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        logger.debugf("Set: %s", propValue);
        setImpl(propValue.getProperty(), propValue.getValue());
    }

    @Override
    public void remove(Property<?> prop) {
        logger.debugf("Remove: %s", prop);
        Object o = get(prop);
        edit.remove(prop);
        firePropertyChange(prop, o, null);
    }

    @Override
    public void revert(Property<?> prop) {
        logger.debugf("Revert: %s", prop);
        Object old = get(prop);
        edit.revert(prop);
        // The new value is read after the revert, so listeners see the source or inherited value
        // that now applies.
        firePropertyChange(prop, old, get(prop));
    }

    @Override
    public boolean contains(Property<?> prop) {
        if (prop == null)
            return false;
        // Inherited properties stay visible after a local removal, because reads then go to the
        // parent.
        return (isInherited(prop) || !isRemoved(prop)) &&        // Property was not removed locally -AND-
            (source.contains(prop) || edit.contains(prop));  // Either source or diff can see it
    }

    /**
     * Provide how many properties have values.
     *
     * @return number of properties with a value associated with it
     */
    @Override
    public int getCount() {
        // Counts the combined view, so added or removed edits are reflected before merging.
        return getProperties().size();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        // Extended if the source says so and the property is not locally removed, or if a local
        // edit exists for a property that is inherited or whose type is Extendable.
        return (source.isExtended(prop) && !isRemoved(prop)) ||
            (
                edit.isModified(prop)
                    && (
                    source.isInherited(prop) ||
                        Extendable.class.isAssignableFrom(prop.getType())
                )
            );
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return source.isInherited(prop);
    }

    @Override
    public boolean isModified(Property<?> property) {
        return edit.contains(property);
    }

    /**
     * Provide all the properties known to this object.
     *
     * @return all the properties known to this object
     */
    @Override
    public Collection<Property<?>> getProperties() {
        Set<Property<?>> ret = new HashSet<>();
        Collection<Property<?>> diffProps = edit.getProperties();
        if (diffProps != null && !diffProps.isEmpty()) {
            ret.addAll(diffProps);
        }
        if (source.getCount() > 0) {
            ret.addAll(source.getProperties());
        }
        // Removed properties are left out unless inherited, matching contains().
        if (edit instanceof PropertySetDiff) {
            Collection<Property<?>> removed = edit.getRemoved();
            if (removed != null) {
                for (Property p : removed) {
                    if (!source.isInherited(p)) {
                        ret.remove(p);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Provide all the values defined in this property set.
     *
     * @return all values
     */
    @Override
    public List<PropertyValue> getValues() {
        Map<Property, PropertyValue> ret = new HashMap<>();
        List<PropertyValue> pvs = source.getValues();
        for (PropertyValue pv : pvs) {
            ret.put(pv.getProperty(), pv);
        }
        pvs = edit.getValues();
        for (PropertyValue pv : pvs) {
            ret.put(pv.getProperty(), pv);
        }
        // Unlike getProperties, this drops inherited removed properties too; get() would still
        // return their parent value.
        if (edit instanceof PropertySetDiff) {
            Collection<Property<?>> removed = edit.getRemoved();
            if (removed != null) {
                for (Property p : removed) {
                    ret.remove(p);
                }
            }
        }
        return new ArrayList<>(ret.values());
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    protected boolean isRemoved(Property<?> prop) {
        return edit instanceof PropertySetDiff && edit.isRemoved(prop);
    }

    protected java.beans.PropertyChangeSupport change() {
        if (changeSupport == null) {
            changeSupport = new java.beans.PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    protected void firePropertyChange(Property<?> property, Object oldValue, Object newValue) {
        if (changeSupport != null) {
            // Events are keyed by property name. java.beans support fires nothing when the old and
            // new values are equal and non-null.
            changeSupport.firePropertyChange(
                property.getName(),
                oldValue,
                newValue
            );
        }
    }

    @Override
    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        change().addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        change().removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(Property<?> property, java.beans.PropertyChangeListener listener) {
        change().addPropertyChangeListener(property.getName(), listener);
    }

    @Override
    public void removePropertyChangeListener(Property<?> property, java.beans.PropertyChangeListener listener) {
        change().removePropertyChangeListener(property.getName(), listener);
    }

}
