package com.garvozo.ignition.common.config;

/**
 * A class that implements Extendable can have many logical values representing which extension of that
 * logical value it wants to represent.  Extension is the best way to think of it: an extensions object will have
 * a parent object and its values will override a parents object's values, and any values not explicitly defined
 * will <b>not</b> be defined on the extension's object.
 * @param <T> the class type.
 */
public interface Extendable<T> {
    /**
     * Creates a fresh, empty extension object.
     */
    T newExtension();
    /**
     * Returns an extension layered over the given parent.
     */
    T extend(T parent);
    T getExtension();
}
