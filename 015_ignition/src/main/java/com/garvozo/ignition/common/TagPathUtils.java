package com.garvozo.ignition.common;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A collection of static utility methods for working with TagPaths.
 */
public class TagPathUtils {
    /**
     * An internal function used to help facilitate an unwinding of the TagPath class.
     * This method provides a straight string->string conversion, but is implemented to prevent breakage of some methods
     * in flux due to the change in the TagPath API.
     *
     * @param path the path to convert
     * @return a legacy-style TagPath
     * @deprecated refactor to use the new TagPath class in tags.model
     */
    @Deprecated
    public static TagPath downgrade(com.garvozo.ignition.common.tags.model.TagPath path) {
        return TagPathParser.parseSafe(path.toStringFull());
    }

    /**
     * An internal function used to help facilitate an unwinding of the TagPath class.
     * This method provides a straight string->string conversion, but is implemented to prevent breakage of some methods
     * in flux due to the change in the TagPath API.
     *
     * @param paths the paths to convert
     * @return legacy-style TagPaths
     * @deprecated refactor to use the new TagPath class in tags.model
     */
    @Deprecated
    public static List<TagPath> downgrade(List<com.garvozo.ignition.common.tags.model.TagPath> paths) {
        List<TagPath> ret = new ArrayList<>();
        paths.forEach(p -> ret.add(downgrade(p)));
        return ret;
    }

    /**
     * Throws if path is null; the list and set overloads below return null for null input instead.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath upgrade(TagPath path) {
        return path.upgrade();
    }

    public static List<com.garvozo.ignition.common.tags.model.TagPath> upgrade(List<TagPath> paths) {
        if (paths == null) {
            return null;
        } else {
            List<com.garvozo.ignition.common.tags.model.TagPath> ret = new ArrayList<>();
            for (TagPath p : paths) {
                ret.add(p.upgrade());
            }
            return ret;
        }
    }

    public static List<com.garvozo.ignition.common.tags.model.TagPath> upgradeToList(Collection<TagPath> paths) {
        if (paths == null) {
            return null;
        } else {
            List<com.garvozo.ignition.common.tags.model.TagPath> ret = new ArrayList<>();
            for (TagPath p : paths) {
                ret.add(p.upgrade());
            }
            return ret;
        }
    }

    public static Set<com.garvozo.ignition.common.tags.model.TagPath> upgrade(Set<TagPath> paths) {
        if (paths == null) {
            return null;
        } else {
            Set<com.garvozo.ignition.common.tags.model.TagPath> ret = new HashSet<>();
            for (TagPath p : paths) {
                ret.add(p.upgrade());
            }
            return ret;
        }
    }

    /**
     * @deprecated use {@link #getNonSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath)}
     */
    @Deprecated
    public static com.garvozo.ignition.common.tags.model.TagPath getNonArrayPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        return getNonSubIndexPath(path);
    }

    /**
     * Gets the TagPath with any {@link SubIndex} string removed from its item name.
     * Returns {@code path} itself if it does not point to a {@link SubIndex}.
     *
     * @param path the TagPath
     * @return the TagPath with the {@link SubIndex} string removed
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getNonSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (!isSubIndexPath(path)) {
            return path;
        }

        String name = path.getItemName();
        // Cuts the item name at the first "[", so "Motor[2][3]" becomes "Motor" and every stacked
        // index is dropped at once.
        String newName = name.substring(0, name.indexOf("["));
        com.garvozo.ignition.common.tags.model.TagPath newPath = path.getParentPath().getChildPath(newName);

        // A non-Value property is carried over onto the rebuilt path, and a null or Value property
        // gives the plain child path, so the property the caller asked for survives the rename.
        return (path.getProperty() != null && !WellKnownTagProps.Value.equals(path.getProperty()))
            ? new PropertyAlteredTagPath(newPath, path.getProperty())
            : newPath;
    }

    /**
     * Creates the {@link SubIndex} the TagPath points to, using the given {@link ArrayIndex}.
     * If the TagPath already points to a {@link SubIndex}, it is returned unchanged.
     *
     * @param tagPath    the TagPath
     * @param arrayIndex the {@link ArrayIndex} to add.
     * @return a new TagPath.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getArrayPath(com.garvozo.ignition.common.tags.model.TagPath tagPath, ArrayIndex arrayIndex) {
        return getSubIndexPath(tagPath, arrayIndex);
    }

    /**
     * Creates or adds to the {@link SubIndex} the TagPath points to.
     * In the case where the TagPath already points to a {@link DocumentIndex} and the {@code subIndex} is a {@link DocumentIndex},
     * they will be merged into a single {@link DocumentIndex}.
     *
     * @param tagPath  the TagPath
     * @param subIndex the {@link SubIndex} to add/create.
     * @return a new TagPath.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath tagPath, SubIndex subIndex) {
        if (isSubIndexPath(tagPath)) {
            // Only an existing document index can be extended; an existing array index yields null
            // here and takes the unchanged branch below.
            JsonPath existingDocumentIndexPath = getSubIndex(tagPath)
                    .filter(idx -> idx instanceof DocumentIndex)
                    .map(idx -> ((DocumentIndex) idx).getPath())
                    .orElse(null);

            // If both have json paths, this should merge them
            if (existingDocumentIndexPath != null && subIndex instanceof DocumentIndex) {
                JsonPath subIndexPath = ((DocumentIndex) subIndex).getPath();
                LinkedList<JsonPath> pathAsList = subIndexPath.getAsLinkedList();
                JsonPath newPath = existingDocumentIndexPath;

                // Each component of the new json path is appended in order onto the existing one,
                // so an existing path "a" plus a new path "b.c" gives "a.b.c".
                while (!pathAsList.isEmpty()) {
                    newPath = newPath.createChildPath(pathAsList.pop());
                }

                // The old index text is stripped first, so the merged index replaces it rather
                // than being appended after it.
                return getSubIndexPath(getNonSubIndexPath(tagPath), new DocumentIndex(newPath));
            } else { // Otherwise keep as is so that we don't lose data
                return tagPath;
            }

        }

        String name = tagPath.getItemName();
        // The encoded index is wrapped in brackets and appended, so item "Motor" with an index
        // that encodes as "2" becomes "Motor[2]".
        String newName = name + String.format("[%s]", subIndex.toEncodedString());
        com.garvozo.ignition.common.tags.model.TagPath newPath = tagPath.getParentPath().getChildPath(newName);

        // Same property rule as in getNonSubIndexPath: any property other than Value is kept on
        // the new path.
        return (tagPath.getProperty() != null && !WellKnownTagProps.Value.equals(tagPath.getProperty()))
            ? new PropertyAlteredTagPath(newPath, tagPath.getProperty())
            : newPath;
    }


    /**
     * @param path the TagPath to inspect
     * @return true if the last component contains array notation.
     */
    public static boolean isArrayPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        return isSubIndexPath(path) && ArrayIndex.isArrayIndex(getSubIndexString(path));
    }

    /**
     * The item name from the first opening square bracket to its end, brackets included.
     * <p>
     * If there is no {@link SubIndex} information, null will be returned.
     *
     * @param path the TagPath
     * @return String subIndex string
     */
    protected static String getSubIndexString(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (isSubIndexPath(path)) {
            // Unlike getSubIndex, the result keeps its brackets: "Motor[2]" gives "[2]".
            return path.getItemName().substring(path.getItemName().indexOf("["));
        }

        return null;
    }

    /**
     * Determine whether the given TagPath points to a {@link SubIndex}.
     *
     * @param path the TagPath to inspect
     * @return true if the last component contains array/document notation.
     */
    public static boolean isSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        // Both a trailing "]" and a "[" after the first character are required, so a name that
        // begins with "[" (such as "[abc]") is not treated as indexed. Only the last "[" is tested
        // here, while other methods cut at the first one.
        return path.getItemName().endsWith("]") && path.getItemName().lastIndexOf("[") > 0;
    }

    /**
     * Return the array index information from the provided TagPath, if present.
     *
     * @param path the TagPath to inspect
     * @return the {@link ArrayIndex} object, or null
     */
    // todo: delegate to getSubIndex and make this deprecated.
    public static ArrayIndex getArrayIndex(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (!isArrayPath(path)) {
            return null;
        }

        return ArrayIndex.parse(getSubIndexString(path));
    }

    /**
     * Return the array or document index information from the provided TagPath, if present.
     *
     * @param path the TagPath to inspect
     * @return the {@link SubIndex} object optionally wrapped, empty if not found.
     * @throws IllegalArgumentException if the array subIndex string is found but cannot be parsed
     */
    public static Optional<SubIndex> getSubIndex(com.garvozo.ignition.common.tags.model.TagPath path) throws IllegalArgumentException {
        SubIndex value = null;

        if (isSubIndexPath(path)) {
            // Takes the text between the first "[" and the final character, so "Motor[2]" gives
            // "2". With stacked indexes such as "[2][3]" the inner text still contains brackets.
            String subNdx = path.getItemName().substring(path.getItemName().indexOf("[") + 1, path.getItemName().length() - 1);
            // Array notation is tried before document notation. Text that neither recognizes gives
            // an empty Optional, not an exception.
            if (ArrayIndex.isArrayIndex(subNdx)) {
                value = ArrayIndex.parse(subNdx);
            } else if (DocumentIndex.isDocumentIndex(subNdx)) {
                value = DocumentIndex.parse(subNdx);
            }
        }

        return Optional.ofNullable(value);
    }

    /**
     * Check if the last component in the TagPath is a wildcard character.
     *
     * @param path the TagPath to inspect
     * @return true if the last component in the path is a wildcard, false otherwise.
     */
    public static boolean isWildcardPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        // The comparison ignores case, but for "*" this is the same as an exact match.
        return path != null && path.getLastPathComponent().equalsIgnoreCase("*");
    }

    /**
     * Check if the given TagPath contains any wildcard characters.
     *
     * @param path the TagPath to inspect
     * @return true if the TagPath contains wildcard characters other than a single trailing "*", false otherwise
     */
    public static boolean isGlobPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (path == null) {
            return false;
        }

        for (int i = 0; i < path.getPathLength(); i++) {
            String component = path.getPathComponent(i);
            if (component.contains("*") || component.contains("?")) {
                return (i != path.getPathLength() - 1 || !"*".equals(component));
            }
        }

        return false;
    }

    /**
     * Check if the given TagPath contains any recursive wildcard characters.
     *
     * @param path the TagPath to inspect
     * @return true if the TagPath contains a recursive wildcard character, false otherwise
     */
    public static boolean hasRecursiveWildcard(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (path == null) {
            return false;
        }

        for (int i = 0; i < path.getPathLength(); i++) {
            // Only a component that is exactly "**" counts; "a**" does not.
            if ("**".equals(path.getPathComponent(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws on a null name. Every reserved character becomes "_", so "A/B.C[1]" becomes
     * "A_B_C_1_". Different names can end up identical after this.
     */
    public static String sanitizeName(String tagName) {
        // path separators
        tagName = tagName.replace("/", "_");
        tagName = tagName.replace(".", "_");

        // these characters have a special meaning in some tag paths
        // ex: Site[4]/Building[8]/Material[Steel]
        tagName = tagName.replace("[", "_");
        tagName = tagName.replace("]", "_");
        tagName = tagName.replace(",", "_");
        tagName = tagName.replace("<", "_");
        tagName = tagName.replace(">", "_");

        return tagName;
    }

    public static boolean isValueOrNullProp(com.garvozo.ignition.common.tags.model.TagPath path) {
        // A path with no property is treated the same as one that names Value.
        return path.getProperty() == null || WellKnownTagProps.Value.equals(path.getProperty());
    }

    public static Property<?> valuePropIfNull(com.garvozo.ignition.common.tags.model.TagPath path) {
        // Fills in Value as the default when the path has no property.
        return (path.getProperty() == null) ? WellKnownTagProps.Value : path.getProperty();
    }
}
