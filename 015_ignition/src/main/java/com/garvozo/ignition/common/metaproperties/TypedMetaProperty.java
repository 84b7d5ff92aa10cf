package com.garvozo.ignition.common.metaproperties;

/**
 * A {@link MetaProperty} whose value is of a known type.
 */
public class TypedMetaProperty<T> extends MetaProperty {

    public TypedMetaProperty() {
    }

    public TypedMetaProperty(String name, T value) {
        super(name, value);
    }

    /**
     * Copy constructor, also used when cloning a collection of meta properties.
     */
    public TypedMetaProperty(TypedMetaProperty<T> copy) {
        super(copy);
    }

    @SuppressWarnings("unchecked")
    public T getTypedValue() {
        // The cast is erased, so a value of the wrong type fails with ClassCastException only
        // where the caller uses the result.
        return (T) getValue();
    }
}
