package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface PropertyValueSource {

	Collection<Property<?>> getProperties();

	/**
	 * Returns a list of {@link PropertyValue} objects with properties whose values are either set or the property's default.
	 *
	 * @return a list of {@link PropertyValue} objects with properties whose values are either set or the property's default.
	 */
	default List<PropertyValue> getValues() {
		// Lists every property this source reports, filling unset ones with their defaults.
		List<PropertyValue> ret = new ArrayList<>();
		for (Property<?> p : getProperties()) {
			ret.add(new PropertyValue(p, getOrDefault(p)));
		}

		return ret;
	}

	/**
	 * Returns the value of the property or {@code null} if the property is not configured. This method never returns
	 * the property's default value no matter how it is configured. If there is a chance the property is not defined in
	 * the property set then the {@link PropertySet#getOrDefault(Property)} method should be used or the result of the
	 * {@code get()} method checked.
	 *
	 * @param prop The property to get the value of.
	 * @param <T>  The property's type.
	 * @return The value of the property or {@code null} if the property is not configured.
	 */
	@Nullable
	<T> T get(Property<T> prop);

	/**
	 * True when the property is present in this source, even when its value is null.
	 */
	boolean contains(Property<?> prop);

	/**
	 * Gets the value of the given property or the property's default value. This method is the same as doing:
	 *
	 * <pre>{@code
	 *     return getOrElse(prop, prop.getDefaultValue());
	 * }</pre>
	 *
	 * @param prop The property value to get.
	 * @param <T>  The type of the property.
	 * @return The value of the property or the property's default value.
	 */
	@Nullable
	default <T> T getOrDefault(Property<T> prop) {
		return getOrElse(prop, prop.getDefaultValue());
	}

	/**
	 * Gets the value of the property or the given default value. If the property is not found, the passed in
	 * default is used as the fallback instead of the property's own default value.
	 *
	 * @param prop         The property to get the value of.
	 * @param defaultValue This is what will get returned if the property is not found in this set.
	 * @param <T>          The property's type.
	 * @return The property's value or the passed in default value.
	 */
	@Nullable
	<T> T getOrElse(Property<T> prop, T defaultValue);

	/**
	 * Get the value for a property. If the value is null then the property
	 * default is used. If that is also null, the given default is used.
	 *
	 * @param prop         the property to get
	 * @param defaultValue the default if the property is not found.
	 * @return a non-null property value.
	 */
	@NonNull
	default <T> T getNonNull(Property<T> prop, @NonNull T defaultValue) {
		// A property explicitly set to null also falls back here, unlike getOrDefault, which falls
		// back only when the property is absent.
		T retVal = get(prop);
		if (retVal == null) {
			retVal = prop.getDefaultValue();
		}
		if (retVal == null) {
			// If the given fallback is itself null, null is returned despite the annotation.
			retVal = defaultValue;
		}
		return retVal;
	}

	/**
	 * Get the value for a property. If the value is null then the property
	 * default is used. If that is also null, the supplier's value is used.
	 *
	 * @param prop     the property to get
	 * @param supplier a supplier of the default value if the property is not found.
	 * @return a non-null property value.
	 */
	@NonNull
	default <T> T getNonNull(Property<T> prop, @NonNull Supplier<T> supplier) {
		T retVal = get(prop);
		if (retVal == null) {
			retVal = prop.getDefaultValue();
		}
		if (retVal == null) {
			// The supplier is called only when both the value and the property default are null,
			// so expensive fallbacks are avoided otherwise.
			retVal = supplier.get();
		}
		return retVal;
	}
}
