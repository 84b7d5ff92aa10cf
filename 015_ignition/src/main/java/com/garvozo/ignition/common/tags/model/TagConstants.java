package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class TagConstants {
    public static final String UDT_ROOT = "_types_";
    public static final TagPath UDT_ROOT_PATH = new BasicTagPath(null, Collections.singletonList(UDT_ROOT));

    // If false, UDT parameters are excluded from returned tag configurations
    public static final Property<Boolean> INCLUDE_UDT_PARAMS = new BasicProperty<>("includeUdtParameters", Boolean.class);

    public static boolean isTypePath(TagPath path) {
        // Case-insensitive match on the first component against "_types_".
        return path != null
            && path.getPathLength() > 0 && path.getPathComponent(0).equalsIgnoreCase(UDT_ROOT_PATH.getItemName());
    }

    /**
     * Ensure the passed path points into the UDT definitions area.
     *
     * @param path The path to prepend with the type root, if it doesn't already target type definitions.
     * @return The equivalent path, pointing into the UDT definitions area, or null if the input path is null.
     */
    public static TagPath makeTypePath(TagPath path) {
        if (path == null) {
            return null;
        } else if (!isTypePath(path)) {
            // Example: "Motor" becomes "_types_/Motor", while "_types_/Motor" is returned as is.
            path = BasicTagPath.append(UDT_ROOT_PATH, path);
        }

        return path;
    }

    /**
     * Ensure the passed path points into the UDT definitions area.
     *
     * @param value The path to prepend with the type root, if it doesn't already target type definitions.
     * @return The equivalent path, pointing into the UDT definitions area.
     */
    public static String makeTypePath(String value) {
        if (value == null) {
            return null;
        } else if (!value.startsWith(UDT_ROOT)) {
            // Example: "Motor" becomes "_types_/Motor".
            return UDT_ROOT + "/" + value;
        }
        return value;
    }

    //Takes a string path, and appends it to _types_
    public static TagPath appendTypePath(String value) {
        // Blank or unparseable input yields null. The root is prepended without checking whether
        // value already starts with it.
        if (StringUtils.isBlank(value))
            return null;

        TagPath path = TagPathParser.parseSafe(value);
        if (path == null)
            return null;
        return BasicTagPath.append(UDT_ROOT_PATH, path);
    }

    /**
     * If a typed-tag path points into the UDT definitions area, strip this info out. For use in situations outside type
     * definitions that need a non-type path, such as tags sharing the same paths as a potential base type. When the
     * input path is not referencing the type tree, it will be returned unmodified.
     *
     * @param value The value of a tag path that may point into a type path.
     * @return The equivalent path with the `UDT_ROOT` portion stripped if present, otherwise, the same string untouched.
     */
    public static String makeNonTypePath(String value) {
        if (value == null) {
            return null;
        } else if (value.startsWith(UDT_ROOT + "/")) {
            return value.substring(UDT_ROOT.length() + 1);
        }
        return value;
    }

    /**
     * If a typed-tag path points into the UDT definitions area, strip this info out. For use in situations outside type
     * definitions that need a non-type path, such as tags sharing the same paths as a potential base type. When the
     * input path is not referencing the type tree, it will be returned unmodified.
     *
     * @param path The path value of a tag path that may point into a type path.
     * @return The equivalent path with the `UDT_ROOT` portion stripped if present, otherwise, the same path untouched.
     */
    public static TagPath makeNonTypePath(TagPath path) {
        if (path == null) {
            return null;
        } else if (isTypePath(path) && path.getPathLength() != 0) {
            // Strips component 0, the type root, keeping the remaining components.
            return BasicTagPath.subPath(path, 1, path.getPathLength() - 1);
        }
        return path;
    }

    public static BrowseFilter udtParamsFilter() {
        BrowseFilter filter = new BrowseFilter();
        // The filter is keyed on INCLUDE_UDT_PARAMS with the value false.
        filter.addExcludeProperty(INCLUDE_UDT_PARAMS, false);
        return filter;
    }

}
