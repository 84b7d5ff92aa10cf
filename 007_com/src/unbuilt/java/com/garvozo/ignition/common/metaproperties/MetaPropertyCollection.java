/*
 * Holds meta properties in a map keyed by property name and gives typed access through
 * WellKnownMetaProperty. getOrDefault and isSet look a property up by name and fall back to the
 * property's own default. set with a value stores a copy of that default carrying the new value.
 * The copy constructor clones every entry through CloneUtil, while setAll without cloning shares
 * the source's property objects.
 */
package com.garvozo.ignition.common.metaproperties;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.CloneUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MetaPropertyCollection implements Serializable {

    private final static MetaPropertyCollection EMPTY_COLLECTION = new MetaPropertyCollection();

    private Map<String,MetaProperty> _properties = new HashMap<String, MetaProperty>();

    public MetaPropertyCollection() {
        //do nothing
    }

    public MetaPropertyCollection(MetaPropertyCollection copy) {
        this();
        setAll(copy, true);
    }

    public static MetaPropertyCollection emptyCollection() {
        return EMPTY_COLLECTION;
    }

    public int size() {
        return _properties.size();
    }

    public Map<String, MetaProperty> getProperties() {
        return _properties;
    }

    /**
     * Keys are uppercased only if some non-empty key starts with a lowercase letter; then every
     * key is uppercased, e.g. {"name", "ID"} becomes {"NAME", "ID"}. Otherwise the given map
     * itself is kept, not copied.
     */
    public void setProperties(Map<String, MetaProperty> propertyMap) {
        if (propertyMap != null) {
            boolean makeUpper = false;
            for (String key : propertyMap.keySet()) {
                if (key == null || key.length() <= 0) {
                    continue;
                } else {
                    if (Character.isLowerCase(key.charAt(0))) {
                        makeUpper = true;
                        break;
                    }
                }
            }

            if (makeUpper) {
                Map<String, MetaProperty> newMap = new HashMap<String, MetaProperty>();
                for (Map.Entry<String, MetaProperty> e : propertyMap.entrySet()) {
                    newMap.put(e.getKey().toUpperCase(), e.getValue());
                }
                propertyMap = newMap;
            }
        }
        _properties = propertyMap;
    }

    public boolean contains(String name) {
        return _properties.containsKey(name);
    }

    public boolean contains(MetaProperty property) {
        return this.contains(property.getName());
    }

    public void unsetProperty(String name){
    	_properties.remove(name);
    }
    
    @SuppressWarnings("unchecked")
    public boolean isSet(WellKnownMetaProperty<?> property) {
        // True only when the stored value is non-null and differs from the default held by the
        // property; a missing entry yields the default, so it counts as unset.
        TypedMetaProperty modernProp = getOrDefault(property);
        return modernProp.getTypedValue()!=null && !TypeUtilities.equals(modernProp.getTypedValue(), property.getTypedValue());
    }

    public TypedMetaProperty<?> getOrDefault(WellKnownMetaProperty<?> property) {
        TypedMetaProperty<?> ret = (TypedMetaProperty<?>)get(property);
        return ret == null ? property.getDefault() : ret;
    }

    public MetaProperty get(MetaProperty property) {
        return get(property.getName());
    }

    public MetaProperty get(String name) {
        return _properties.get(name);
    }

    public void set(MetaProperty property) {
        _properties.put(property.getName(), property);
    }

    @SuppressWarnings("unchecked")
    public <T> void set(WellKnownMetaProperty<T> property, T value) {

        // getDefault returns a new copy, so setting its value leaves the well-known property's
        // default untouched; the stored entry replaces any earlier one with the same name.
        MetaProperty p = property.getDefault();
        p.setValue(value);
        this.set(p);
    }

    public void setAll(MetaPropertyCollection source) {
        setAll(source, false);
    }

    protected void setAll(MetaPropertyCollection source, boolean clone) {

        for (String key : source._properties.keySet()) {

            MetaProperty p = source._properties.get(key);

            if (clone) {
                p = p == null ? null : (MetaProperty)CloneUtil.cloneByCopyConstructor(p);
            }

            _properties.put(key, p);
        }
    }
}
