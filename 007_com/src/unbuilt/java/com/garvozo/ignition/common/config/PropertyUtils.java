package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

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
     * Greedy match: text that contains a "{" followed later on the same line by a "}" matches, not
     * only text that is wholly braced.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile("\\{.*\\}");

    private static final Gson GSON = new Gson();

    /**
     * A safe and specialized coerce call that throws a {@link PropertyTypeException} if the value cannot be coerced to the property
     * type.
     *
     * @param target the target property
     * @param value  the value to coerce
     * @return a coerced value for the given property
     */
    public static <T> T coerce(Property<T> target, Object value) throws PropertyTypeException {
        try {
            // Only a ClassCastException from the coercion is turned into a PropertyTypeException;
            // other runtime exceptions pass through unchanged.
            T ret = (T) TypeUtilities.coerceNullSafe(value, target.getType());
            return ret;
        } catch (ClassCastException cce) {
            throw new PropertyTypeException(target, value);
        }
    }

    /**
     * A safe and specialized coerce call that throws a {@link PropertyTypeException} if the value cannot be coerced to the property
     * type. References are returned unchanged.
     *
     * @param target the target property
     * @param value  the value to coerce
     * @return a coerced value for the given property
     */
    public static Object coerceUnchecked(Property<?> target, Object value) throws PropertyTypeException {
        // A reference is kept as raw text or a BoundValue so it can be resolved later, rather than
        // being coerced to the property type now.
        if (isReference(value)) {
            return value;
        }
        try {
            Object ret = TypeUtilities.coerceNullSafe(value, target.getType());
            return ret;
        } catch (ClassCastException cce) {
            throw new PropertyTypeException(target, value);
        }
    }

    /**
     * Detects whether the value equals the property default or is empty for containers.
     *
     * @param property The property that describe this value
     * @param value    The value to check
     * @return true if the value is the default or is empty
     */
    static public boolean isDefault(Property<?> property, Object value) {
        Class<?> c = property.getType();
        Object def = property.getDefaultValue();
        // A null value counts as default only when the default is also null; a null value with a
        // non-null default falls through to the blank-string and equality checks.
        if(value == null && def == null) {
            return true;
        }
        if (value != null) {
	        // For container types a value is default only when it is empty and the default is null
	        // or also empty; contents are not compared beyond that.
	        if (Countable.class.isAssignableFrom(c)) {
	        	return ((Countable)value).getCount() == 0 && (def == null || (((Countable)def).getCount() == 0));
	        }
	        if (Collection.class.isAssignableFrom(c)) {
	        	return ((Collection<?>)value).isEmpty() && (def == null || ((Collection<?>)def).isEmpty());
	        }
	        if (Map.class.isAssignableFrom(c)) {
	        	return ((Map<?, ?>)value).isEmpty() && (def == null || ((Map<?, ?>)def).isEmpty());
	        }
	        if (PropertySet.class.isAssignableFrom(c)) {
	        	return ((PropertySet)value).getCount() == 0 && (def == null || ((PropertySet)def).getCount() == 0);
	        }
        }
        // For strings, null, "" and whitespace-only text are all treated as equal, so " " against
        // a null default counts as default.
        if (c == String.class && StringUtils.isBlank((String)def) && StringUtils.isBlank((String)value)) {
        	return true;
        }
        return TypeUtilities.equals(def, value);
    }

    /**
     * Collects the public static fields of the class (including inherited ones) whose declared
     * type is a Property, in the order reflection returns them, which is not guaranteed to be
     * declaration order.
     */
    public static <T extends Property<?>> T[] values(Class<?> classToSearch, Class<? extends T> propType) {
        Field[] fields = classToSearch.getFields();
        List<T> ret = new ArrayList<>();

        if (fields != null) {
            try {
                for (Field f : fields) {
                    if (Modifier.isStatic(f.getModifiers()) && Property.class.isAssignableFrom(f.getType())) {
                        // The cast is unchecked; a matching field whose value is not a propType
                        // instance fails with ArrayStoreException when it is copied into the typed
                        // array below.
                        ret.add((T) f.get(null));
                    }
                }
            }
            catch (IllegalArgumentException e) {
                // An access failure is logged and stops the loop, and the properties gathered so
                // far are still returned.
                LogManager.getLogger(classToSearch).fatal("Error retrieving static member variables.", e);
            }
            catch (IllegalAccessException e) {
                LogManager.getLogger(classToSearch).fatal("Error retrieving static member variables.", e);
            }
        }

        // create array of the same type
        T[] retArry = (T[]) Array.newInstance(propType, ret.size());
        for (int i = 0; i < ret.size(); i++) {
            retArry[i] = ret.get(i);
        }

        return retArry;
    }

    public static String getReferenceAsString(Object value) {
        if ( value == null ) {
            return null;
        }
        // A BoundValue returns its binding text as it is; only other values are trimmed and
        // stripped of braces.
        if (value instanceof BoundValue) {
            return ((BoundValue)value).getBinding();
        }
        String valStr = StringUtils.trim(value.toString());
        // find() only needs a braced span somewhere in the text, but the substring drops the first
        // and last characters, so "a{b}" returns "{b". Only text that starts and ends with braces
        // gives the inner part.
        if (REFERENCE_PATTERN.matcher(valStr).find()) {
            // Remove the surrounding braces.
            return valStr.substring(1,valStr.length()-1);
        } else {
            return null;
        }
    }

    /**
     * Only a BoundValue, or a String holding a braced span that does not parse as a JSON object,
     * counts as a reference. For example, "{path}" is a reference but "{\"a\":1}" is not.
     */
    public static boolean isReference(Object value){
        if (value == null) {
            return false;
        }else if (value instanceof BoundValue){
            return true;
        }else if (!(value instanceof String)){
            return false;
        }
        String valStr = (String) value;
        Matcher matcher = REFERENCE_PATTERN.matcher(valStr);
        if (!matcher.find()){
            return false;
        }else{ // Braced text that parses as a JSON object is not treated as a reference.
            try {
                JsonObject jsonObject = GSON.fromJson(valStr,JsonObject.class);
                // A null result from parsing is still treated as a reference.
                return (jsonObject==null);
            } catch (Exception ignored) {
                // Any parse failure means the braced text is not JSON, so it is kept as a
                // reference.
                return true;
            }
        }
    }

    public static BoundValue bindParameterReference(Object value) {
        // A non-BoundValue is wrapped as a "parameter" binding using its full string form, with
        // any braces left in place.
        return value instanceof BoundValue ? (BoundValue) value : new BoundValue("parameter", TypeUtilities.toString(value));
    }

    public static void setPotentialParameterBoundValue(PropertySet props, Property<?> prop, Object value) {
        BoundPropertySet bps = props instanceof BoundPropertySet ? (BoundPropertySet)props : null;
        // A reference can only be stored as a binding on a BoundPropertySet; on any other set it
        // is coerced and stored as a plain value.
        if(bps != null && isReference(value)){
            bps.setBoundValue(prop,bindParameterReference(value));
        }else{
            props.set(new PropertyValue(prop,TypeUtilities.coerce(value,prop.getType())));
        }
    }

    public static QualifiedValue getPotentiallyBoundDisplayValue(PropertySet props, Property<?> prop) {
        if (props instanceof BoundPropertySet) {
            BoundPropertySet bps = (BoundPropertySet)props;
            if (bps.isBound(prop)) {
                String binding = bps.getBoundValue(prop).getBinding();
                // The binding text is shown instead of the value, cut to 200 characters, and a
                // null binding is shown as "".
                return BasicQualifiedValue.fromObject(StringUtils.abbreviate(StringUtils.defaultString(binding), 200));
            }

        }

        return BasicQualifiedValue.fromObject(props.getOrDefault(prop));
    }

    /**
     * Check for any modifications in a PropertySet diff.
     *
     * @param diff  A property set diff.
     * @param props The list of properties to check.
     * @return if any of the given properties were modified
     */
    public static boolean anyModified(VersionedPropertySet diff, Property<?>... props){
        // A null varargs array maps to a null list, which gives false.
        return anyModified(diff, props == null ? null : Arrays.asList(props));
    }

    /**
     * Check for any modifications in a PropertySet diff.
     *
     * @param diff  A property set diff.
     * @param props The list of properties to check.
     * @return if any of the given properties were modified
     */
    public static boolean anyModified(VersionedPropertySet diff, Collection<Property<?>> props) {
        // A null diff or a null property list means nothing is reported as modified.
        if (props == null || diff == null) {
            return false;
        }

        for(Property<?> p : props){
            if(diff.isModified(p)) {
                return true;
            }
        }


        return false;
    }

    /**
     * Builds a set of the properties whose values differ between the two given property sets. If either set is null,
     * all properties of the other are returned. If the new set is a {@link PropertySetDiff}, its removed properties
     * are counted as modified; otherwise properties of the original that the new set does not contain are.
     *
     * @param original The original properties set
     * @param newSet The new property set, can be a {@link PropertySetDiff}.
     * @return A set of the properties whose values are different between the two property sets
     */
    public static Set<Property<?>> getModifiedProperties(PropertySet original, PropertySet newSet) {
        if (original == null) {
            // When only one side is present, every property of that side counts as modified; when
            // both are null the result is an empty, immutable set.
            return newSet == null ? Collections.emptySet() : new HashSet<>(newSet.getProperties());
        } else if (newSet == null) {
            return new HashSet<>(original.getProperties());
        }

        Set<Property<?>> ret = new HashSet<>();

        // Original values are indexed by property so each new value is found in one lookup instead
        // of a nested scan.
        Map<Property<?>, PropertyValue> origPV = new HashMap<>();
        for (PropertyValue pv : original.getValues()) {
            origPV.put(pv.getProperty(), pv);
        }

        for (PropertyValue pv : newSet.getValues()) {
            Property<?> p = pv.getProperty();
            PropertyValue o = origPV.get(p);
            // A property that exists only in the new set is always reported as modified.
            if (o != null && checkEquality(pv, o)) {
                continue;
            }
            ret.add(pv.getProperty());
        }

        // A diff holds only the changes, so a property it does not contain is unchanged, not
        // removed; its explicit removed list is used instead.
        if (newSet instanceof PropertySetDiff) {
            PropertySetDiff diff = (PropertySetDiff) newSet;
            ret.addAll(diff.getRemoved());
        } else {
            for (Property<?> p : original.getProperties()) {
                if (!newSet.contains(p)) {
                    ret.add(p);
                }
            }
        }

        return ret;
    }

    private static boolean checkEquality(PropertyValue pv, PropertyValue origPv) {
        // A bound value only equals another bound value, so switching between a binding and a
        // literal always counts as a change.
        if (pv.getValue() instanceof BoundValue) {
            return origPv.getValue() instanceof BoundValue && pv.getValue().equals(origPv.getValue());
        } else {
            // The property types must match as well as the values, because the same name with a
            // different type is treated as a modification.
            return pv.getProperty().getType().equals(origPv.getProperty().getType()) && TypeUtilities.equals(pv.getValue(), origPv.getValue());
        }
    }
}
