/*
 * Defines a fixed set of value categories for properties, each pairing a lowercase name with the
 * Java class its values use. getFor maps an arbitrary class onto one of these categories, and the
 * name also forms the resource key used to show the category to users.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.i18n.Localized;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * An enumeration representing the various data types that properties can be.
 */
public class PropertyType implements Serializable, Localized {

    public static final PropertyType Numeric = new PropertyType("numeric", Double.class);
    public static final PropertyType Boolean = new PropertyType("boolean", Boolean.class);
    public static final PropertyType String = new PropertyType("string", String.class);
    public static final PropertyType Array = new PropertyType("array", DocumentArray.class);
    public static final PropertyType Document = new PropertyType("document", Document.class);
    public static final PropertyType Dataset = new PropertyType("dataset", Dataset.class);

    String name;
    Class<?> clazz;

    /**
     * Must stay declared after the six constants, because static fields initialize in textual
     * order and an earlier array would hold nulls.
     */
    private static final PropertyType[] VALUES = {
        Numeric, String, Boolean, Array, Document, Dataset
    };

    private PropertyType(String name, Class<?> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public Class<?> getJavaType() {
        return clazz;
    }

    /**
     * Checks run in order, so an int[] or an ArrayList maps to Array before any other test; here
     * Document and Dataset name the constants, whose getJavaType classes are tested. Boolean is
     * only recognized among classes TypeUtilities.isNumber accepts, and every unmatched class
     * falls back to String.
     */
    public static PropertyType getFor(Class<?> clazz) {
        if (clazz.isArray() || List.class.isAssignableFrom(clazz) || DocumentArray.class.isAssignableFrom(clazz)) {
            return Array;
        } else if (Document.getJavaType().isAssignableFrom(clazz)) {
            return Document;
        } else if (Dataset.getJavaType().isAssignableFrom(clazz)) {
            return Dataset;
        } else if (TypeUtilities.isNumber(clazz)) {
            if (Boolean.class == clazz) {
                return Boolean;
            } else {
                return Numeric;
            }
        }
        return String;
    }

    @Override
    public String toString(Locale locale) {
        // The lenient bundle lookup is keyed by the requested locale and the type name.
        return BundleUtil.get().getStringLenient(locale, "types.propertytype." + name);
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    /**
     * Returns the shared static array itself, ordered Numeric, String, Boolean rather than in
     * declaration order.
     */
    public static PropertyType[] values() {
        return VALUES;
    }
}
