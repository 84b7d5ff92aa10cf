package com.garvozo.ignition.common.config;

import org.jspecify.annotations.Nullable;

/**
 * An interface that allows a {@link PropertySet} to find a Property for
 * a particular property name.
 */
public interface PropertyResolver {

	/**
	 * Resolves the property name to a property.
	 * @param propertyName the name of the property to resolve.
	 * @return the resolved property, or {@code null}.
	 */
	@Nullable
	Property<?> resolve(String propertyName);
}
