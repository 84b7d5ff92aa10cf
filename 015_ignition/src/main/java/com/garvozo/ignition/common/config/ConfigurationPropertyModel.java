package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Read side of a property model; the mutable form adds the editing operations.
 */
public interface ConfigurationPropertyModel extends Serializable, PropertyResolver {

	/**
	 * An empty, safe, always-at-version 0 {@code ConfigurationPropertyModel}. Can be used as a default in place of
	 * {@code null}.
	 */
	ConfigurationPropertyModel EMPTY_MODEL = new BasicConfigurationPropertyModel(0L);

	/**
	 * @return The current version of the model.
	 */
	long getCurrentModelVersion();

	/**
	 * @return The set of top-level property definitions that this class includes - i.e. not dependant properties.
	 */
	Set<Property<?>> getModelProperties();

	/**
	 * @return If the property has been defined in this property model.
	 */
	boolean isModelProperty(Property<?> prop);

	/**
	 * Get the properties defined in this model that may be applicable to the given {@link PropertySet}. This may
	 * include some properties that are inapplicable if there are conditions which the model has but cannot evaluate
	 * without more information. For example, if a customizer is restricted to a specific resource, properties are
	 * included here which are not applicable to the target of the propertySet, because the model doesn't know which
	 * resource value is associated with the {@code propertySet}.
	 * <p>
	 * If the {@code includeUntyped} flag is false, then properties which do not have a resource type filter that
	 * matches the propertySet resource's type will be excluded.
	 *
	 * @param propertySet The set of properties which may be determined to be or not be applicable. If this is null,
	 *                    or has no resource type or id set, <b>all</b> properties will be returned.
	 * @param includeUntyped Whether to include properties that are bound to resource types which are not the same as
	 *                       the property set they are being tested against. Unless you understand the difference
	 *                       between these use cases, <b>pass the value {@code true}</b>.
	 * @return A list of the properties that are applicable for the target, ordered in a straight-forward way. Callers
	 *         can then use the {@link #isApplicable(PropertySet, Property)} method to determine if some property from
	 *         this list is <i>truly</i> applicable to the target.
	 * @see #isApplicable(PropertySet, Property)
	 */
	List<Property<?>> getApplicableProperties(PropertySet propertySet, boolean includeUntyped);

	/**
	 * The properties applicable for the target, including those bound to other resource types, as
	 * {@link #getApplicableProperties(PropertySet, boolean)} with includeUntyped true.
	 */
	default List<Property<?>> getApplicableProperties(PropertySet propertySet) {
		return getApplicableProperties(propertySet, true);
	}

	/**
	 * Test if the given property is applicable to the given target property set, resolving resource parm values as
	 * appropriate.
	 *
	 * @param propertySet The target object for the test.
	 * @param property The property being tested.
	 * @return true iff the property is applicable to the target.
	 */
	boolean isApplicable(PropertySet propertySet, Property<?> property);

	/**
	 * @return the allowed static set of values for the property, if any.
	 */
	<T> Optional<Collection<T>> getAllowedValues(Property<T> property);

	/**
	 * Whether values outside the allowed values may be given for this property, as set through
	 * setAllowCustomValue on the mutable model.
	 */
	boolean isCustomizable(Property<?> property);

	/**
	 * Returns the properties whose applicability may change when the given property's value
	 * changes.
	 */
	Set<Property<?>> getAffectedProperties(Property<?> property);

	/**
	 * @return true if this model contains the given property.
	 */
	boolean contains(Property<?> property);

	/**
	 * Merge this property model into the target.
	 * @param target The model to merge into.
	 */
	void mergeTo(MutableConfigurationPropertyModel target);

	/**
	 * @param other the property model to test against.
	 * @return true if this model contains all the properties from the other model.
	 */
	boolean containsAll(ConfigurationPropertyModel other);
}
