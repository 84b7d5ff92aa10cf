package com.garvozo.ignition.common.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Editable property model; getModelSnapshot gives a read-only model of the current state.
 */
public interface MutableConfigurationPropertyModel extends ConfigurationPropertyModel {

	ConfigurationPropertyModel getModelSnapshot();

	void addProperties(Collection<Property<?>> properties);

	/**
	 * Varargs form of the collection overload.
	 */
	default void addProperties(Property<?>... properties) {
		addProperties(Arrays.asList(properties));
	}

	/**
	 * Remove these properties from the model. Removal of properties which are defined as dependent properties
	 * will cause them to be removed from the dependent conditions.
	 * @param properties The properties to be removed.
	 */
	void removeProperties(Collection<Property<?>> properties);

	/**
	 * Varargs form of the collection overload.
	 */
	default void removeProperties(Property<?>... properties) {
		removeProperties(Arrays.asList(properties));
	}

	/**
	 * Add in a "context" definition for classified properties. A context definition can be used to group child
	 * properties based on the value of some independent property.
	 * @param context the name of the context being defined.
	 * @param independantProperty the property that influences the context.
	 * @param classifiedProperties the properties that apply <b>only</b> in the defined context.
	 */
	void addClassifiedProperties(String context, Property<?> independantProperty,
							 Collection<Property<?>> classifiedProperties);

	/**
	 * Add a single possible value to a classified property context.
	 * @param context the name of the context being defined.
	 * @param independantProperty the property that influences the context.
	 * @param value the possible value for that property that will cause the classified properties to be valid.
	 */
	<T> void addClassifiedValue(String context, Property<T> independantProperty, T value);

	/**
	 * Remove the context.
	 * @param context the name of the context to remove.
	 * @param independantProperty the property that influences the context.
	 */
	void removeClassifiedProperties(String context, Property<?> independantProperty);

	/**
	 * Remove a single value from a classified property context.
	 * @param context the name of the context being defined.
	 * @param independantProperty the property that influences the context.
	 * @param value the value to remove from the context's valid values.
	 */
	<T> void removeClassifiedValue(String context, Property<T> independantProperty, T value);

	/**
	 * Specify a set of resource parameter values by resource type that can be accessed by {@link #getPropertyValue(Property, PropertySet)}
	 * during dependency evaluations.
	 * @param resType the resource type these values apply to.
	 * @param resValues one or more values of the parameter specified by the
	 *                  {@link ConfigurationModelConstants#EXTRA_PROP_RESOURCE_PARAM} extra property.
	 */
	<T> void addResourceValue(String resType, T... resValues);

	/**
	 * Specify a set of resource parameter values by resource type that can be accessed by
	 * {@link #getPropertyValue(Property, PropertySet)} during dependency evaluations.
	 * @param resType the resource type these values apply to.
	 * @param resValues one or more values of the parameter specified by the
	 *                  {@link ConfigurationModelConstants#EXTRA_PROP_RESOURCE_PARAM} extra property.
	 */
	<T> void setResourceValues(String resType, Collection<T> resValues);

	/**
	 * Add a dependent property to the model, which will be included if targets have the {@code parent} property
	 * set to the {@code parentValue}.
	 * @param parent the controlling property.
	 * @param parentValue the controlling value.
	 * @param dependants the properties.
	 */
	default <T> void addDependantProperties(Property<T> parent, T parentValue, Property<?>... dependants) {
		// Passes the array view straight through to the collection overload.
		addDependantProperties(parent, parentValue, Arrays.asList(dependants));
	}

	/**
	 * Add a dependent property to the model, which will be included if targets have the {@code parent} property
	 * set to the {@code parentValue}.
	 * @param parent the controlling property.
	 * @param parentValue the controlling value.
	 * @param dependants the properties.
	 */
	default <T> void addDependantProperties(Property<T> parent, T parentValue, Collection<Property<?>> dependants) {
		// Wraps the single value in a one-element list; a null parentValue becomes a list holding
		// null.
		addDependantProperties(parent, Arrays.asList(parentValue), dependants);
	}

	/**
	 * Add a dependent property to the model, which will be included if targets have the {@code parent} property
	 * set to <b>any</b> of the parentValues.
	 * @param parent the controlling property.
	 * @param parentValues the controlling value.
	 * @param dependants the properties.
	 */
	<T> void addDependantProperties(Property<T> parent, Collection<T> parentValues, Collection<Property<?>> dependants);

	/**
	 * Remove dependant properties for the specified parent value.
	 * @param parent the controlling property.
	 * @param parentValue the value to remove.
	 */
	<T> void removeDependantProperties(Property<T> parent, T parentValue);

	/**
	 * Set allowed values (known values at time-of-call, any other may also be passed by the user if the property
	 * is marked customizable) for a property. Call once with all known values, instead of multiple calls for each one.
	 * You can, of course, pass only one value at a time if appropriate.
	 * @param property the property to set the allowed values on.
	 * @param values one or more values to provide.
	 */
	<T> void setAllowedValues(Property<T> property, List<T> values);

	<T> void setResourceValueSource(Property<T> property, String type);

	/**
	 * Set allowed static values for the property to the ones applicable for the
	 * {@link ConfigurationModelConstants#EXTRA_PROP_RESOURCE_PARAM} value for the
	 * {@link ConfigurationModelConstants#EXTRA_PROP_RESOURCE_TYPE}.
	 * @param property the property to register the values for.
	 * @param paramValues the values to register as allowed.
	 */
	<T> void registerAllowedValues(Property<T> property, List<T> paramValues);

	/**
	 * Mark whether the property should allow user-defined values as well as statically defined allowed values.
	 * @param property the property being configured.
	 * @param allowCustomValue true if the property can be set to arbitrary values specified by the user, false
	 *                         if it should be restricted to the specified static allowed values list.
	 */
	void setAllowCustomValue(Property<?> property, boolean allowCustomValue);

	/**
	 * Marks a property as immutable within this model.
	 */
	void markImmutable(Property<?> property);

	/**
	 * Marks a property so inherited values are excluded for it.
	 */
	void markExcludeInherited(Property<?> property);
}
