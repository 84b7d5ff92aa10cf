/*
 * A typed meta property that carries its own default value and reads itself from a
 * MetaPropertyCollection, falling back to a fresh copy of that default when the collection holds
 * no property under its name.
 */
package com.garvozo.ignition.common.metaproperties;

public class WellKnownMetaProperty<T> extends TypedMetaProperty<T> {

	public WellKnownMetaProperty() {
    }

    public WellKnownMetaProperty(String name, T defaultValue) {
        super(name, defaultValue);
    }
    
    public WellKnownMetaProperty(WellKnownMetaProperty<T> copy) {
    	super(copy);
    }

    public TypedMetaProperty<T> getDefault() {
    	return new TypedMetaProperty<T>(this);
    }

    public TypedMetaProperty<T> getFrom(MetaPropertyCollection collection) {
        return (TypedMetaProperty<T>)collection.getOrDefault(this);
    }

    @SuppressWarnings("unchecked")
    public T getValueFrom(MetaPropertyCollection collection) {
    	return (T)collection.getOrDefault(this).getTypedValue();
    }
}
