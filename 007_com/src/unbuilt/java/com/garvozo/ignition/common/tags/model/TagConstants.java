/*
 * Converts tag paths into and out of the user-defined-type area, the subtree whose first component
 * is UDT_ROOT. Helpers exist for both TagPath and plain String forms. Every converter returns null
 * for null input and returns a path unchanged when it is already in the requested form.
 */
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.Collections;

public class TagConstants {
    public static final String UDT_ROOT = "_types_";
    public static final TagPath UDT_ROOT_PATH = new BasicTagPath(null, Collections.singletonList(UDT_ROOT));
    public static final Property<Boolean> INCLUDE_UDT_PARAMS = new BasicProperty<>("includeUdtParameters", Boolean.class);

    public static boolean isTypePath(TagPath path) {
        // The first component is compared to the root name ignoring case, and empty or null paths
        // are never type paths.
        return path != null && path.getPathLength() > 0 && path.getPathComponent(0).equalsIgnoreCase(UDT_ROOT_PATH.getItemName());
    }

    public static TagPath makeTypePath(TagPath path) {
        if (path == null) {
            return null;
        }

        // For example, Motors/M1 becomes _types_/Motors/M1.
        if (!isTypePath(path)) {
            path = BasicTagPath.append(UDT_ROOT_PATH, path);
        }

        return path;
    }

    public static String makeTypePath(String value) {
        if (value == null) {
            return null;
        }

        // This prefix check is case-sensitive and needs no slash, so any string beginning with
        // _types_ is returned as is. Otherwise Motors/M1 becomes _types_/Motors/M1.
        if (!value.startsWith(UDT_ROOT)) {
            return UDT_ROOT + "/" + value;
        }

        return value;
    }

    public static String makeNonTypePath(String value) {
        if (value == null) {
            return null;
        }

        // Only the root followed by a slash is stripped: _types_/Motors becomes Motors, while a
        // bare _types_ is unchanged.
        if (value.startsWith(UDT_ROOT + "/")) {
            return value.substring(UDT_ROOT.length() + 1);
        }

        return value;
    }

    public static TagPath makeNonTypePath(TagPath path) {
        if (path == null) {
            return null;
        }

        // For a type path, the sub-path that begins at component 1 is returned.
        if (isTypePath(path) && path.getPathLength() != 0) {
            return BasicTagPath.subPath(path, 1, path.getPathLength() - 1);
        }

        return path;
    }

    public static BrowseFilter udtParamsFilter() {
        BrowseFilter filter = new BrowseFilter();
        filter.addExcludeProperty(TagConstants.INCLUDE_UDT_PARAMS, false);
        return filter;
    }
}
