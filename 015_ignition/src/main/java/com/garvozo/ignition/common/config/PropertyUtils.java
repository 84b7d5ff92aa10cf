package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class PropertyUtils {

	/**
	 * Greedy match of any text between a brace and a later brace, anywhere in the string, e.g.
	 * "a{b}c" also matches.
	 */
	private static final Pattern REFERENCE_PATTERN = Pattern.compile("\\{.*\\}");
	private static final Gson GSON = new Gson();

	/**
	 * Coerces a value to the type of the property to ensure consistency of data.
	 *
	 * @param <T>    The type of the property.
	 * @param target The property whose type will be coerced.
	 * @param value  The object to coerce.
	 * @return The value coerced to the correct type.
	 * @throws PropertyTypeException If the value cannot be coerced to the property's type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T coerce(Property<T> target, Object value) throws PropertyTypeException {
		try {
			// Failures other than ClassCastException propagate unwrapped.
			return (T) TypeUtilities.coerceNullSafe(value, target.getType());
		} catch (ClassCastException cce) {
			throw new PropertyTypeException(target, value);
		}
	}

	/**
	 * Coerces a value to the type of the property to ensure consistency of data, while honoring dynamic bindings
	 * that might not resolve to the appropriate type until runtime.
	 *
	 * @param target The property whose type will be coerced.
	 * @param value  The object to coerce.
	 * @return The value coerced to the correct type, or the value itself if it is a reference.
	 * @throws PropertyTypeException If the value cannot be coerced to the property's type.
	 */
	public static Object coerceUnchecked(Property<?> target, Object value) throws PropertyTypeException {
		// References are returned untouched since they only resolve to a value at runtime.
		if (isReference(value)) {
			return value;
		} else {
			try {
				return TypeUtilities.coerceNullSafe(value, target.getType());
			} catch (ClassCastException cce) {
				throw new PropertyTypeException(target, value);
			}
		}
	}


	/**
	 * Checks if the value passed into this method is equal to the value configured
	 * as the property's default. Empty collections, maps, countables and blank strings
	 * are considered equal to an empty or null default.
	 *
	 * @param property The property of the default value.
	 * @param value    The value to check against the property's default.
	 * @return {@code true} if the value passed in equals the property default.
	 */
	public static boolean isDefault(Property<?> property, Object value) {
		Class<?> c = property.getType();
		Object def = property.getDefaultValue();
		if ((value == null) && (def == null)) {
			return true;
		} else if (value != null) {
			// Container types count as default when the value is empty and the default is null or
			// empty; the type comes from the property, so a value of another type causes a
			// ClassCastException.
			if (Countable.class.isAssignableFrom(c)) {
				return ((Countable) value).getCount() == 0 && (def == null || ((Countable) def).getCount() == 0);
			} else if (Collection.class.isAssignableFrom(c)) {
				return ((Collection<?>) value).isEmpty() && (def == null || ((Collection<?>) def).isEmpty());
			} else if (Map.class.isAssignableFrom(c)) {
				return ((Map<?, ?>) value).isEmpty() && (def == null || ((Map<?, ?>) def).isEmpty());
			} else if (PropertySet.class.isAssignableFrom(c)) {
				return ((PropertySet) value).getCount() == 0 && (def == null || ((PropertySet) def).getCount() == 0);
			}
		}

		// special type check for String because an empty string is also considered the default
		if (c == String.class && StringUtils.isBlank((String) def) && StringUtils.isBlank((String) value)) {
			return true;
		}

		return TypeUtilities.equals(def, value);
	}

	/**
	 * Returns an array of the config properties statically defined in the
	 * provided class.
	 * 'public static' fields are examined and become part of the
	 * returned array if the field's type extends Property.
	 *
	 * @param <T>     For type safety.  propType must extend this type.
	 * @param classToSearch    The class to read member configurations from. This class
	 *                must provide the Property definitions as public static fields.
	 *                A NullPointerException will be thrown if a null value is supplied.
	 * @param propType The component type of the returned array.
	 * @return An array of Property objects that were public static
	 * members of classToSearch.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Property<?>> T[] values(Class<?> classToSearch, Class<? extends T> propType) {
		// getFields returns only public fields, including inherited ones; non-static ones are
		// skipped below.
		Field[] fields = classToSearch.getFields();
		List<T> ret = new ArrayList<>();

		if (fields != null) {
			try {
				for (Field f : fields) {
					// Find public static fields that extend Property.
					if (Modifier.isStatic(f.getModifiers()) &&
							Property.class.isAssignableFrom(f.getType())) {
						ret.add((T) f.get(null));
					}
				}
			} catch (IllegalArgumentException e) {
				LogManager.getLogger(classToSearch).fatal("Error retrieving static member variables.", e);
			} catch (IllegalAccessException e) {
				LogManager.getLogger(classToSearch).fatal("Error retrieving static member variables.", e);
			}
		}

		// Array.newInstance gives an array whose runtime component type is propType, so the cast
		// to T[] holds.
		Object objArray = Array.newInstance(propType, ret.size());
		T[] retArry = (T[])objArray;  // supressed unchecked cast warning
		for (int i = 0; i < ret.size(); i++) {
			retArry[i] = ret.get(i);
		}
		return retArry;
	}

	/**
	 * Gets the reference string of the provided object. The reference
	 * is the string enclosed in braces.
	 *
	 * @param value The object to check. This method may be expensive
	 *              since it calls toString and converts to a string. If
	 *              the object is a BoundValue it is rather fast.
	 * @return The reference string or {@code null}.
	 */
	public static String getReferenceAsString(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof BoundValue) {
			return ((BoundValue) value).getBinding();
		} else {
			String valStr = StringUtils.trim(value.toString());
			Matcher m = REFERENCE_PATTERN.matcher(valStr);
			if (m.find()) {
				// Returns the text between the braces of the match; with "a{b}c" the result is "b".
				return valStr.substring(m.start() + 1, m.end() - 1);
			} else {
				return null;
			}
		}
	}

	/**
	 * Determines if the provided object is a reference.
	 *
	 * @param value The object to check to see if it is a reference.
	 * @return {@code true} if the object represents a reference.
	 */
	public static boolean isReference(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof BoundValue) {
			return true;
		} else if (!(value instanceof String)) {
			return false;
		}

		String valStr = (String) value;
		Matcher m = REFERENCE_PATTERN.matcher(valStr);
		if (!m.find()) {
			return false;
		}

		// JSON objects start with { as well. Try to convert to JSON. If that works then
		// it is not a reference. If it fails then it is not a JSON object and probably
		// represents a reference.
		try {
			// Text that parses as a JSON object is data, not a reference; any parse failure falls
			// through to treating it as a reference.
			JsonObject jsonObject = GSON.fromJson(valStr, JsonObject.class);
			return jsonObject == null;
		} catch (Exception ignored) {
			// nothing to do here
		}

		return true;
	}

	/**
	 * Wraps the value in a parameter BoundValue, unless it already is a BoundValue.
	 * @param value the value to bind
	 * @return the resulting BoundValue
	 */
	public static BoundValue bindParameterReference(Object value) {
		return value instanceof BoundValue ? ((BoundValue)value) : new BoundValue("parameter", TypeUtilities.toString(value));
	}

	public static void setPotentialParameterBoundValue(PropertySet props, Property<?> prop, Object value) {
		BoundPropertySet bps = props instanceof BoundPropertySet ? (BoundPropertySet)props : null;

		// Only a BoundPropertySet can store a binding; for other sets a reference string is
		// coerced like a plain value.
		if (bps != null && isReference(value)) {
			bps.setBoundValue(prop, bindParameterReference(value));
		} else {
			props.set(new PropertyValue(prop, TypeUtilities.coerce(value, prop.getType())));
		}
	}

	/**
	 * Returns a parameter BoundValue if the value is a reference, otherwise the value coerced to the type's Java type.
	 *
	 * @param type  the target data type
	 * @param value the value to convert
	 * @return a BoundValue or the coerced value
	 */
	public static Object coerceOrBindParameterValue(DataTypeClass type, Object value) {
		return isReference(value) ?
			bindParameterReference(value) :
			TypeUtilities.coerce(value, type.getJavaType());
	}

	/**
	 * Gets a display value for the property. If the property is bound, the value is an abbreviated, String-format
	 * view of the BoundValue's binding; otherwise it is the property's value or default.
	 *
	 * @param props The property set to read from.
	 * @param prop  The property to display.
	 * @return A QualifiedValue with the display value
	 */
	public static QualifiedValue getPotentiallyBoundDisplayValue(PropertySet props, Property<?> prop) {
		if (props instanceof BoundPropertySet && ((BoundPropertySet) props).isBound(prop)) {
			BoundPropertySet bps = (BoundPropertySet) props;
			String binding = bps.getBoundValue(prop).getBinding();
			// The binding may be null, so defaultString turns it into an empty string before
			// shortening it to at most 200 characters.
			return BasicQualifiedValue.fromObject(StringUtils.abbreviate(StringUtils.defaultString(binding), 200));
		} else {
			return BasicQualifiedValue.fromObject(props.getOrDefault(prop));
		}
	}



	/**
	 * Generic utility for checking a set of properties, to see if any of them have been modified. Useful in
	 * responding to a propertiesChanged() callback when you don't know exactly what the inbound set contains.
	 *
	 * @param diff A diff that tracks programmatic changes.
	 * @param props A collection of properties to compare.
	 * @return true if any of the properties passed in have been changed in the set
	 */
	public static boolean anyModified(VersionedPropertySet diff, Property<?> ... props) {
		// Guards the varargs array, since a caller can pass a null array explicitly.
		return anyModified(diff, props == null ? null : Arrays.asList(props));
	}

	/**
	 * Generic utility for checking a set of properties, to see if any of them have been modified. Useful in
	 * responding to a propertiesChanged() callback when you don't know exactly what the inbound set contains.
	 *
	 * @param diff A diff that tracks programmatic changes.
	 * @param props A collection of properties to compare.
	 * @return true if any of the properties passed in have been changed in the set
	 */
	public static boolean anyModified(VersionedPropertySet diff, Collection<Property<?>> props) {
		if (props != null && diff != null) {
			for (Property<?> p : props) {
				if (diff.isModified(p)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Finds the properties that are new or changed from the original set.
	 * If either input set is null, it will be treated as an empty set.
	 *
	 * <p>If the new set given is a diff set, it is expected to include removals, otherwise a new set may contain absent
	 * properties.
	 *
	 * @param original The original property set, the baseline to compare against.
	 * @param newSet The property set to compare against the baseline
	 * @return A Set, never null. Will contain a collection of property objects that are different between the two sets.
	 */
	public static Set<Property<?>> getModifiedProperties(PropertySet original, PropertySet newSet) {
		if (original == null) {
			// With one side missing, every property of the other side counts as changed.
			return (newSet == null) ? Collections.emptySet() : new HashSet<>(newSet.getProperties());
		} else if (newSet == null) {
			return new HashSet<>(original.getProperties());
		} else {
			Set<Property<?>> ret = new HashSet<>();

			Map<Property<?>, PropertyValue> origPV = new HashMap<>();
			for (PropertyValue pv : original.getValues()) {
				origPV.put(pv.getProperty(), pv);
			}

			for (PropertyValue pv : newSet.getValues()) {
				Property<?> p = pv.getProperty();
				PropertyValue o = origPV.get(p);

				// A property absent from the original is always reported, even when its new value
				// is null.
				if (o != null && checkEquality(pv, o)) {
					continue;
				}

				ret.add(pv.getProperty());
			}


			// A diff lists removals explicitly, so only those that existed in the original count;
			// for a full set, any original property it lacks counts as removed.
			if (newSet instanceof PropertySetDiff) {
				PropertySetDiff diff = (PropertySetDiff) newSet;
				diff.getRemoved().forEach(prop -> {
					if (origPV.containsKey(prop)) {
						ret.add(prop);
					}
				});
			} else {
				for (Property<?> p : original.getProperties()) {
					if (!newSet.contains(p)) {
						ret.add(p);
					}
				}
			}

			return ret;
		}
	}

	public static void calculateParameterChanges(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
		// Maps each changed parameter property to its Parameter via Parameter.get and adds those
		// to results as well.
		if (results.contains(WellKnownTagProps.Parameters)) {
			PropertySet localParams = local == null ? null : local.get(WellKnownTagProps.Parameters);
			PropertySet newParams = config == null ? null : config.get(WellKnownTagProps.Parameters);

			getModifiedProperties(localParams, newParams)
					.stream()
					.map(Parameter::get)
					.forEach(results::add);
		}
	}

	/**
	 * Checks whether two property values are equal. BoundValues only equal other BoundValues; other values
	 * must have the same property type and equal values.
	 */
	private static boolean checkEquality(PropertyValue pv, PropertyValue origPv) {
		// A BoundValue never equals a plain value, even when they would coerce to the same thing.
		if(pv.getValue() instanceof BoundValue) {
			return origPv.getValue() instanceof BoundValue && pv.getValue().equals(origPv.getValue());
		} else {
			return pv.getProperty().getType().equals(origPv.getProperty().getType()) && TypeUtilities.equals(pv.getValue(), origPv.getValue());
		}
	}
}
