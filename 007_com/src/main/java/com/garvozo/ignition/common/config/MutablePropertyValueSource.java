/*
 * Adds writes, removal and a default merge to a readable property value source.
 */
package com.garvozo.ignition.common.config;

public interface MutablePropertyValueSource extends PropertyValueSource, Mergable<PropertySet> {
	
	public <T> void set(Property<T> prop, T value);

	public void set(PropertyValue propValue);
	
	public void remove(Property<?> prop);
	
	@Override
	public default void merge(PropertySet other, boolean localOnly) {
        if(other == null || other.getCount() == 0) 
            return;

        for(PropertyValue pv : other.getValues()) {
            if(localOnly && !other.isExtended(pv.getProperty()) && other.isInherited(pv.getProperty()) ) {
                continue;
            }
            if(pv.getValue() instanceof Mergable && contains(pv.getProperty())) {
                ((Mergable<Object>)get(pv.getProperty())).merge(pv.getValue(), localOnly);
            } else {
               set(pv);
            }
        }
        if(other instanceof PropertySetDiff) {
        	for(Property<?> p : ((PropertySetDiff)other).getRemoved()) {
        		remove(p);
        	}
        }
    }
}
