/*
 * Gives an editable view of a source property set in which every change is written to a
 * PropertySetDiff, leaving the source untouched. Reads apply the diff over the source. For
 * extended properties and alarm configuration, a read returns a nested config over the source's
 * value and a child diff, so nested edits collect in that child diff. set turns nested configs
 * back into their diffs. Removals of properties the source inherits hide them only in some
 * queries.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationConfig;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertySetConfig implements PropertySet {
    protected PropertySet source;
    protected PropertySetDiff diff;
    
    public PropertySetConfig(PropertySet source, PropertySetDiff diff) {
        // A null source becomes an empty set, so every read below can call source without checks.
        this.source = source == null ? new BasicPropertySet() : source;
        // A null diff becomes an empty one, so every write below has somewhere to go.
        this.diff = diff == null ? new PropertySetDiff() : diff;
    }
    
    public PropertySetConfig(PropertySet source) {
        this(source, new PropertySetDiff());
    }
    
    public PropertySetDiff getDiff() {
        return diff;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked"})
    public <T> T get(Property<T> prop) {
        // A removed property reads as null only when the source does not inherit it; an inherited
        // one is resolved further down.
        if (diff.isRemoved(prop) && !isInherited(prop)) 
            return null;
        
        T diffVal = null;
        
        if (diff.isModified(prop)) {
            diffVal = (T) diff.get(prop);
        }
        
        // Example: with no child diff yet, one is created and stored in the diff so that edits
        // made through the returned config persist. A read therefore adds an entry to the diff.
        if (TagProp.ExtendedProperties.equals(prop)) {
            if (diffVal == null) {
                if (diff.isRemoved(prop) && isInherited(prop) && source instanceof ExtendedPropertySet)
                    return (T) ((ExtendedPropertySet) source).getParentProperty(prop);
                diffVal = (T) new PropertySetDiff();
                diff.set(prop, diffVal);
            }
            else if (!(diffVal instanceof PropertySetDiff))
                return diffVal;
            // A non-diff value replaced the whole set and was returned above; otherwise the
            // source's nested set and the child diff are joined.
            return (T) new PropertySetConfig((PropertySet) source.get(prop), (PropertySetDiff) diffVal);
        }
        else if (TagAttribute.AlarmConfiguration.equals(prop)) {
            // Creates and stores an alarm diff on first read, like the extended properties branch.
            if(diffVal == null) {
                diffVal = (T) new AlarmConfigurationDiff();
                diff.set(prop, diffVal);
            }
            return (T) new AlarmConfigurationConfig((AlarmConfiguration) source.get(prop), (AlarmConfigurationDiff) diffVal);
        }
        else {
            // A diff value that is null falls through, so it reads from the source rather than
            // returning null.
            if (diffVal != null) 
                return diffVal;
            else if (diff.isRemoved(prop) && isInherited(prop) && source instanceof ExtendedPropertySet)
                return (T) ((ExtendedPropertySet) source).getParentProperty(prop);
            
            return source.get(prop);
        }
    }

    /**
     * {@inheritDoc}
     */
    public <T> T getOrDefault(Property<T> prop) {
        // Uses contains rather than a null check, so a present property whose value is null stays
        // null.
        return contains(prop) ? get(prop) : prop.getDefaultValue();
    }

    public <T> T getOrElse(Property<T> property, T value) {
        return contains(property) ? get(property) : value;
    }

    /**
     * {@inheritDoc}
     */
    public <T> void set(Property<T> prop, T value) {
        // Storing the wrapper's diff rather than the wrapper keeps the diff made of diffs, which
        // get can rewrap later.
        if (prop.equals(TagProp.ExtendedProperties) && value instanceof PropertySetConfig) {
            diff.set(prop, ((PropertySetConfig) value).getDiff());
        }
        else if (prop.equals(TagAttribute.AlarmConfiguration) && value instanceof AlarmConfigurationConfig) {
            diff.set(prop, ((AlarmConfigurationConfig) value).getDiff());	
        }
        else {
            diff.set(prop, value);
        }
    }

    public void set(PropertyValue propValue) {
        diff.set(propValue);
    }

    /**
     * {@inheritDoc}
     */
    public void remove(Property<?> prop) {
        diff.remove(prop);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean contains(Property<?> prop) {
        // Any removal hides the property, inherited or not, even though get may still return a
        // parent value for it.
        return !diff.isRemoved(prop) && (source.contains(prop) || diff.contains(prop));
    }
    
    /**
     * Counts the combined view, so properties that exist only in the diff or were removed are
     * reflected.
     */
    public int getCount() {
        return getProperties().size();
    }

    public boolean isExtended(Property<?> prop) {
        // True when the source extends the property and it is not removed, or when the diff sets a
        // property the source inherits.
        return (source.isExtended(prop) && !diff.isRemoved(prop)
                || (diff.contains(prop) && source.isInherited(prop)));
    }

    public boolean isInherited(Property<?> prop) {
        return source.isInherited(prop);
    }
    
    /**
     * {@inheritDoc}
     */
    public  Collection<Property<?>> getProperties() {
        Set<Property<?>> ret = new HashSet<Property<?>>();
        
        // Builds the union of source and diff keys, then drops removed keys unless the source
        // inherits them.
        if (source.getCount() > 0) {
            ret.addAll(source.getProperties());
        }
        
        Collection<Property<?>> props = diff.getProperties();
        if (props != null && props.size() > 0) {
            ret.addAll(props);
        }
        
        Collection<Property<?>> removed = diff.getRemoved();
        if (removed != null && removed.size() > 0) {
            for (Property p : removed) {
                if (!source.isInherited(p))
                    ret.remove(p);
            }
        }
        
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public List<PropertyValue> getValues() {
        // Diff values overwrite source values because they are added second, keyed by property.
        Map<Property,PropertyValue> ret = new HashMap<Property, PropertyValue>();
        
        List<PropertyValue> pvs = source.getValues();
        for (PropertyValue pv: pvs) {
            ret.put(pv.getProperty(), pv);
        }
        pvs = diff.getValues();
        for (PropertyValue pv: pvs) {
            ret.put(pv.getProperty(), pv);
        }
        
        // Unlike getProperties, every removed property is dropped here, inherited or not.
        Collection<Property<?>> removed = diff.getRemoved();
        if (removed != null && removed.size() > 0) {
            for (Property p : removed) {
                ret.remove(p);
            }
        }
        
        return new ArrayList<PropertyValue>(ret.values());
    }
    
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    /**
     * Goes through set(PropertyValue), which writes each value straight to the diff without
     * turning nested configs into their diffs.
     */
    public void merge(PropertySet other) {
        for (PropertyValue pv: other.getValues()) {
            set(pv);
        }
    }
}
