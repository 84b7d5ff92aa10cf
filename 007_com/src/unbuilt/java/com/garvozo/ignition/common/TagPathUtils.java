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

public class TagPathUtils {
    /**
     * @param path to down-grade into an instance of {@link TagPath}
     *
     * @deprecated use {@link TagPathParser} and {@link TagPathParser#parseSafe(String)} instead.
     */
    @Deprecated
    public static TagPath downgrade(com.garvozo.ignition.common.tags.model.TagPath path) {
        // Goes through the full string form, so the result is what TagPathParser makes of that
        // text.
        return TagPathParser.parseSafe(path.toStringFull());
    }

    /**
     * @param paths a list of paths to down-grade into a list of {@link TagPath}.
     *
     * @return a list of {@link TagPath}, downgraded from {@code paths}.
     *
     * @deprecated use {@link TagPathParser} and {@link TagPathParser#parseSafe(String)} instead.
     */
    @Deprecated
    public static List<TagPath> downgrade(List<com.garvozo.ignition.common.tags.model.TagPath> paths) {
        List<TagPath> ret = new ArrayList<>();
        // paths must not be null; order and size are kept.
        paths.forEach(p -> ret.add(downgrade(p)));
        return ret;
    }

    /**
     * Creates a {@link com.garvozo.ignition.common.tags.model.TagPath} from a {@link TagPath}.
     *
     * @param path the path to up-grade into an instance of {@link com.garvozo.ignition.common.tags.model.TagPath}.
     *
     * @return an instance of {@link com.garvozo.ignition.common.tags.model.TagPath} which is the same value as the given path.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath upgrade(TagPath path) {
        return path.upgrade();
    }

    /**
     * @param paths a list of {@link TagPath} to up-grade.
     *
     * @return a list of up-graded paths, or null if {@code paths} is null.
     */
    public static List<com.garvozo.ignition.common.tags.model.TagPath> upgrade(List<TagPath> paths) {
        // Null in gives null out; each element is upgraded in order.
        if (paths == null) return null;
        List<com.garvozo.ignition.common.tags.model.TagPath> ret = new ArrayList<>();
        for (TagPath p : paths) ret.add(upgrade(p));
        return ret;
    }

    /**
     * @param paths a collection of {@link TagPath} to up-grade.
     *
     * @return a list of up-graded paths, or null if {@code paths} is null.
     */
    public static List<com.garvozo.ignition.common.tags.model.TagPath> upgradeToList(Collection<TagPath> paths) {
        if (paths == null) return null;
        List<com.garvozo.ignition.common.tags.model.TagPath> ret = new ArrayList<>();
        for (TagPath p : paths) ret.add(upgrade(p));
        return ret;
    }

    /**
     * @param paths a set of {@link TagPath} to up-grade.
     *
     * @return a set of up-graded paths, or null if {@code paths} is null.
     */
    public static Set<com.garvozo.ignition.common.tags.model.TagPath> upgrade(Set<TagPath> paths) {
        if (paths == null) return null;
        // A HashSet, so upgraded paths that are equal collapse into one and order is not kept.
        Set<com.garvozo.ignition.common.tags.model.TagPath> ret = new HashSet<>();
        for (TagPath p : paths) ret.add(upgrade(p));
        return ret;
    }

    /**
     * Given something like /foo/bar[12] return /foo/bar
     *
     * @param path a TagPath
     * @return a TagPath that is this path, but without any array information in the final path component.
     *
     * @deprecated use {@link #getNonSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath)} instead.
     */
    @Deprecated
    public static com.garvozo.ignition.common.tags.model.TagPath getNonArrayPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        return getNonSubIndexPath(path);
    }

    /**
     * Given something like /foo/bar[12] return /foo/bar.
     * or something like /foo/bar['bw'] return /foo/bar
     * or something to handle subindexes on properties like /foo_Order[0] return /foo_Order
     *
     * @param path a TagPath
     * @return a TagPath that is this path, but without any subIndex information in the final path component.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getNonSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (!isSubIndexPath(path)) {
            return path;
        }
        String name = path.getItemName();
        // Cuts at the first "[", so "bar[12]" becomes "bar" and "bar['a'][0]" also becomes "bar".
        String newName = name.substring(0, name.indexOf("["));
        com.garvozo.ignition.common.tags.model.TagPath newPath = path.getParentPath().getChildPath(newName);
        // Re-applies a property other than Value; with Value or no property the plain child path
        // is returned.
        return path.getProperty() != null && !WellKnownTagProps.Value.equals(path.getProperty()) ? new PropertyAlteredTagPath(newPath, path.getProperty()) : newPath;
    }

    /**
     * @param tagPath the container object. Something like /foo/bar. idx would be 12, and the return value will be, in string form, /foo/bar[12].
     * @param arrayIndex 12 in the example.
     * @return something like /foo/bar[12]
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getArrayPath(com.garvozo.ignition.common.tags.model.TagPath tagPath, ArrayIndex arrayIndex) {
        return getSubIndexPath(tagPath, arrayIndex);
    }

    /**
     * @param tagPath a simple tag path, without array or subIndex information.  Something like /foo/bar. idx would be 12, and the return value will be, in string form, /foo/bar[12].
     * @param subIndex 12 for array example, "bw" for struct example.
     * @return something like /foo/bar[12].
     */
    public static com.garvozo.ignition.common.tags.model.TagPath getSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath tagPath, SubIndex subIndex) {
        // An existing index is kept. Only a DocumentIndex added to a DocumentIndex path is merged;
        // any other new index is ignored and tagPath is returned.
        if (isSubIndexPath(tagPath)) {
            // If there is already a document index and the new one is a document index too, nest the new one on top.
            JsonPath existingDocumentIndexPath =
                getSubIndex(tagPath)
                    .filter(idx -> idx instanceof DocumentIndex)
                    .map(idx -> ((DocumentIndex) idx).getPath())
                    .orElse(null);
            if (existingDocumentIndexPath != null && subIndex instanceof DocumentIndex) {
                JsonPath subIndexPath = ((DocumentIndex) subIndex).getPath();
                LinkedList<JsonPath> pathAsList = subIndexPath.getAsLinkedList();
                JsonPath newPath = existingDocumentIndexPath;
                // pop() takes from the front, so the new path's elements are appended in order
                // under the existing one.
                while (!pathAsList.isEmpty()) {
                    newPath = newPath.createChildPath(pathAsList.pop());
                }
                // Strips the old brackets first so the result has a single bracket pair holding
                // the merged path.
                return getSubIndexPath(getNonSubIndexPath(tagPath), new DocumentIndex(newPath));
            } else {
                return tagPath;
            }
        } else {
            String name = tagPath.getItemName();
            // Example: item "bar" with encoded index 12 becomes "bar[12]".
            String newName = name + String.format("[%s]", subIndex.toEncodedString());
            com.garvozo.ignition.common.tags.model.TagPath newPath = tagPath.getParentPath().getChildPath(newName);
            return tagPath.getProperty() != null && !WellKnownTagProps.Value.equals(tagPath.getProperty()) ? new PropertyAlteredTagPath(newPath, tagPath.getProperty()) : newPath;
        }
    }

    /**
     * @param path The tagPath to be searched for valid Array Index syntax
     * @return whether or not the tagPath has a valid ArrayIndex.
     */
    public static boolean isArrayPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        return isSubIndexPath(path) && ArrayIndex.isArrayIndex(getSubIndexString(path));
    }

    /**
     * @param path The tagPath to be searched for valid Array Index syntax
     * @return the substring that matches the subIndex syntax including the brackets, if any.
     */
    protected static String getSubIndexString(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (isSubIndexPath(path)) {
            // Cuts at the first "[" and keeps the brackets: "bar[12]" gives "[12]".
            return path.getItemName().substring(path.getItemName().indexOf("["));
        } else {
            return null;
        }
    }

    /**
     * @param path The tagPath to be searched for valid syntax for a subIndex.
     * @return whether or not the tagPath has a valid subIndex.
     */
    public static boolean isSubIndexPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        // The item name must end in "]" and have a "[" after its first character, so "[0]" alone
        // is not a sub-index path but "a[0]" is.
        return path.getItemName().endsWith("]") && path.getItemName().lastIndexOf("[") > 0;
    }

    /**
     * @param path The tagPath to be searched for valid Array Index syntax
     * @return the parsed array index information from the tagPath. May be
     * null if it's not an array index path.
     */
    public static ArrayIndex getArrayIndex(com.garvozo.ignition.common.tags.model.TagPath path) {
        if (!isArrayPath(path)) {
            return null;
        }

        return ArrayIndex.parse(getSubIndexString(path));
    }

    /**
     * @param path The tagPath to be searched for valid SubIndex syntax
     * @return the parsed subIndex information from the tagPath. Empty
     * if it's not a subIndex path, and also empty if the sub-index
     * is neither a valid array index nor a valid document index.
     *
     * @throws IllegalArgumentException If it is a subIndex path but not a valid array index
     * and not a valid DocumentIndex.  This might happen if we have a bad JsonPath.
     */
    public static Optional<SubIndex> getSubIndex(com.garvozo.ignition.common.tags.model.TagPath path) throws IllegalArgumentException {
        SubIndex value = null;

        if (isSubIndexPath(path)) {
            // Text between the first "[" and the final "]": "bar[12]" gives "12".
            String subNdx = path.getItemName().substring(path.getItemName().indexOf("[") + 1, path.getItemName().length() - 1);

            // The array form is tried first, so text accepted by both parsers becomes an
            // ArrayIndex.
            if (ArrayIndex.isArrayIndex(subNdx)) {
                value = ArrayIndex.parse(subNdx);
            } else if (DocumentIndex.isDocumentIndex(subNdx)) {
                value = DocumentIndex.parse(subNdx);
            }
        }

        return Optional.ofNullable(value);
    }

    /**
     * @return true if the last component of the path is the "*" wildcard
     */
    public static boolean isWildcardPath(com.garvozo.ignition.common.tags.model.TagPath path) {
        // A null path gives false; the "*" match ignores case.
        return path != null && path.getLastPathComponent().equalsIgnoreCase("*");
    }

    /**
     * Replaces invalid characters in a tag name with an underscore
     */
    public static String sanitizeName(String tagName) {
        // No forward slashes
        tagName = tagName.replace("/", "_");
        // No dots
        tagName = tagName.replace(".", "_");
        // No bracket characters
        tagName = tagName.replace("[", "_");
        tagName = tagName.replace("]", "_");
        // No comma
        tagName = tagName.replace(",", "_");
        // No smaller/greater than
        tagName = tagName.replace("<", "_");
        tagName = tagName.replace(">", "_");

        // Example: "a/b[1]" becomes "a_b_1_". The order of replacements does not matter, since "_"
        // itself is never replaced.
        return tagName;
    }

    /**
     * @return true iff property is a null property or equal to WellKnownTagProps.Value
     */
    public static boolean isValueOrNullProp(com.garvozo.ignition.common.tags.model.TagPath path) {
        return path.getProperty() == null || WellKnownTagProps.Value.equals(path.getProperty());
    }

    /**
     * @return the path's property, or WellKnownTagProps.Value if the path has no property
     */
    public static Property<?> valuePropIfNull(com.garvozo.ignition.common.tags.model.TagPath path) {
        // Lets callers treat a missing property as Value without their own null check.
        return path.getProperty() == null ? WellKnownTagProps.Value : path.getProperty();
    }
}
