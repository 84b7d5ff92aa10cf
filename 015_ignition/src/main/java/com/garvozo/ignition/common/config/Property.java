package com.garvozo.ignition.common.config;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * <p>A Property serves as a generic key to set or retrieve a value from a {@link PropertySet}. Properties are
 * expected to remain constant across sets, and generally are not instantiated directly but declared as static
 * constants in domain-specific classes.
 *
 */
public interface Property<T> extends Serializable {

	/**
	 * Returns the name of this property.
	 *
	 * @return The name of the property.
	 */
	String getName();

	/**
	 * Returns the Java class of the object represented by this property. If this Property does
	 * not represent a boxed type then this method may return its boxed peer to rely on auto
	 * boxing/unboxing to translate the value as needed where used.
	 *
	 * @return The Java type that the object represented by this property is (not the property itself)
	 */
	Class<? extends T> getType();

	/**
	 * Returns the default value of this property. This method may return <tt>null</tt> if the property does not
	 * have a default value.
	 *
	 * @return The default value of this property or <tt>null</tt>.
	 */
	@Nullable
	T getDefaultValue();
}
