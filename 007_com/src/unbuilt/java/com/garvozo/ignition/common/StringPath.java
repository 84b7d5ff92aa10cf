package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.Comparators;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A Path which is backed by an array of Strings
 *
 * @see Path
 */
public class StringPath implements Path, Comparable<StringPath> {

    /**
     * Has no parts, so isRoot() is true for it and toString() gives an empty string.
     */
    public static final StringPath ROOT = StringPath.of();

    public static final String PATH_SEPARATOR = "/";
    public static final String PATH_RELATIVE = ".";
    public static final String PATH_RELATIVE_UP = "..";

    private final String[] parts;

    public StringPath(String[] parts) {
        // A null array becomes an empty (root) path. A non-null array is kept as given, not
        // copied, so changes made to it by the caller or through getParts() show in this path.
        this.parts = parts == null ? new String[0] : parts;
    }

    public String[] getParts() {
        return parts;
    }

    public static StringPath of(String... parts) {
        return new StringPath(parts);
    }

    public static StringPath from(TagPath path) {
        // An empty or null tag path gives null here, not ROOT.
        if (path == null || path.getPathLength() == 0)
            return null;

        String[] parts = new String[path.getPathLength()];
        for (int i = 0; i < path.getPathLength(); i++) {
            parts[i] = path.getPathComponent(i);
        }
        return StringPath.of(parts);
    }

    /**
     * Parses a String in the format /foo/bar and returns a StringPath with that path.
     *
     * @param value a forward slash separated string.
     * @return a StringPath containing the specified parts.
     */
    public static StringPath parse(String value) {
        // Null, empty or whitespace-only input gives the root path.
        if (StringUtils.isBlank(value))
            return new StringPath(new String[0]);

        // String.split drops trailing empty parts, so "foo/bar/" gives the same two parts as
        // "foo/bar". Empty parts between separators are kept, so "foo//bar" gives three.
        return new StringPath(value.split(PATH_SEPARATOR));
    }

    /**
     * Creates a new StringPath from the provided parent, and an optional array of subparts
     *
     * @param parent   the parent path.
     * @param subparts zero or more subparts to append to the parent path.
     * @return a StringPath with the specified subparts.
     */
    public static StringPath extend(StringPath parent, String... subparts) {
        // A null parent counts as zero parts; subparts must not be null. Example: parent a/b plus
        // ("c") gives size 3, with c copied to offset 2.
        int size = (parent == null ? 0 : parent.getPathLength()) + subparts.length;
        // The result always gets a fresh array, so it never shares storage with the parent.
        String[] retParts = new String[size];
        int offset = 0;
        if (parent != null && parent.getPathLength() > 0) {
            offset = parent.getPathLength();
            System.arraycopy(parent.parts, 0, retParts, 0, parent.getPathLength());
        }

        System.arraycopy(subparts, 0, retParts, offset, subparts.length);

        return new StringPath(retParts);
    }

    /**
     * Merges two StringPaths together, typically used to create a parent-child hierarchy.
     *
     * @param parent the parent path.
     * @param other  another path whose parts will be appended to the parent path.
     * @return a StringPath merging the parts of the two paths together.
     */
    public static StringPath extend(StringPath parent, StringPath other) {
        // A null other returns the parent instance itself, which may be null, without copying.
        if (other == null) return parent;
        return extend(parent, other.parts);
    }

    /**
     * Makes a path relative to a root path. If the path starts with all components of the root, the result is "."
     * followed by the remaining components. Otherwise, from the first differing component on, one ".." is added for
     * each remaining root component, followed by the rest of the path. For example, if the path is /my/relative/path
     * and the root is /my/abs the resulting path would be ../relative/path. If the root is the root path, or the path
     * is not longer than the common start with the root, the path is returned unchanged.
     *
     * @param toRelative the full path to make relative
     * @param root       the root path to make it relative to
     * @return the path made relative to root, or toRelative as described above
     */
    public static StringPath makeRelative(StringPath toRelative, StringPath root) {
        // root must not be null. Nothing is stripped against an empty root.
        if (root.isRoot()) return toRelative;
        for (int i = 0; i < toRelative.getPathLength(); i++) {
            String toRelativeComponent = toRelative.getPathComponent(i);

            // all root components matched, so the rest of the path is relative to the root itself
            if (i == root.getPathLength()) {
                // Example: path a/b/c with root a/b gives ./c.
                return extend(new StringPath(new String[]{PATH_RELATIVE}), toRelative.subPath(i, toRelative.getPathLength() - i));
            }

            String rootComponent = root.getPathComponent(i);
            // Components are compared case-sensitively here, unlike equals().
            if (!toRelativeComponent.equals(rootComponent)) {
                // One ".." per unmatched root part. Example: path a/x/y with root a/b/c differs at
                // index 1, giving ../../x/y.
                String[] ups = new String[root.getPathLength() - i];
                Arrays.fill(ups, PATH_RELATIVE_UP);
                return extend(new StringPath(ups), toRelative.subPath(i, toRelative.getPathLength() - i));
            }
        }

        // Reached when the path is no longer than its common start with root, e.g. path a/b with
        // root a/b/c, which is returned as is.
        return toRelative;
    }

    /**
     * Does a path contain relative components at the front, i.e. . or ..
     *
     * @param path the path to check
     * @return whether relative components were found at the front
     */
    public static boolean isRelative(StringPath path) {
        // The path must have at least one part; an empty path throws from getPathComponent(0).
        String firstComponent = path.getPathComponent(0);
        return PATH_RELATIVE.equals(firstComponent) || PATH_RELATIVE_UP.equals(firstComponent);
    }

    /**
     * Sanitize relative path components for a root tag.
     *
     * @param relative   the relative path.
     * @param root       the root path that needs to be right before the first relative component.
     * @return relative or a path that has had the relative elements removed.
     */
    public static StringPath removeRelative(StringPath relative, StringPath root) {
        StringPath currentRoot = root;
        int relativeLength = relative.getPathLength();
        // Example: root a/b/c with relative ../d drops c for the "..", then appends d, giving
        // a/b/d.
        for (int i = 0; i < relativeLength; i++) {
            String currentComponent = relative.getPathComponent(i);
            // relative tag path, return the relative portion of the path appended to the current root tag path.
            if (PATH_RELATIVE.equals(currentComponent)) {
                return extend(currentRoot, relative.subPath(i + 1, relativeLength - 1));
            } else if (PATH_RELATIVE_UP.equals(currentComponent)) {
                // Each leading ".." drops the last part of the current root, so root needs at
                // least as many parts as there are leading ".." parts.
                currentRoot = currentRoot.subPath(0, currentRoot.getPathLength() - 1);
            } else {
                // these don't have a relative path, so can use just the root and the relative path
                return extend(currentRoot, relative.subPath(i, relativeLength - i));
            }
        }
        // Reached only for an empty path or one made of ".." parts alone; it comes back unchanged,
        // not joined to root.
        return relative;
    }

    /**
     * @return the number of elements in this path
     */
    @Override
    public int getPathLength() {
        return parts.length;
    }

    /**
     * Drops the first part. Needs at least two parts, so a one-part path throws instead of giving
     * the root path.
     */
    public StringPath subPath() {
        if (getPathLength() <= 1)
            throw new IllegalStateException("The specified path does not have sub components.");

        String[] retParts = new String[parts.length - 1];
        System.arraycopy(parts, 1, retParts, 0, parts.length - 1);

        return new StringPath(retParts);
    }

    /**
     * Returns a subset of the current path with the specified start index and length.
     *
     * @param start the start index where the subpath should begin.
     * @param len   number of elements the subpath should contain.
     * @return a new StringPath with the specified number of elements.
     */
    public StringPath subPath(int start, int len) {
        // Requires start >= 0, len >= 0 and start + len <= getPathLength(); otherwise the
        // allocation or the copy throws.
        String[] retParts = new String[len];

        System.arraycopy(parts, start, retParts, 0, len);

        return new StringPath(retParts);
    }

    /**
     * Returns this path, one level down. Essentially equivalent to a substring(0, len-1).
     *
     * @return a new StringPath, containing the same series of items, but one less. If the current StringPath is root,
     * null is returned.
     * @see #isRoot()
     */
    @Override
    public StringPath getParentPath() {
        // A one-part path gives the root path; only the root itself gives null.
        return getPathLength() > 0 ? subPath(0, getPathLength() - 1) : null;
    }

    /**
     * Returns a StringPath containing the same elements as this StringPath, but with the parameters appended to the
     * end.
     *
     * @param path strings, e.g. "foo", to be appended as the last elements of the result StringPath.
     * @return a new StringPath, like this one, but with a path appended to the end of it.
     * @see #extend(StringPath, String...)
     */
    public StringPath getChildPath(String... path) {
        return extend(this, path);
    }

    /**
     * Returns a single item from this StringPath.
     *
     * @param i the index of the path component, indexed from 0 to one less than how many elements are in the path.
     * @return a String with that element.
     * @throws ArrayIndexOutOfBoundsException if the provided index is not less than the size of this StringPath,
     *                                        or if the provided index is less than 0.
     */
    @Override
    public String getPathComponent(int i) {
        return parts[i];
    }

    /**
     * Gets the last element of this StringPath.
     *
     * @return a String of the last element of this StringPath, or null if the StringPath is empty.
     */
    @Override
    public String getLastPathComponent() {
        return parts.length == 0 ? null : parts[parts.length - 1];
    }

    /**
     * Determines if the current Path represents the "root" of the tag tree namespace.
     *
     * @return True if the root tag path is the current path.
     */
    public boolean isRoot() {
        return getPathLength() == 0;
    }

    /**
     * Predicate to check if this StringPath is the immediate parent of the provided Path.
     *
     * @param child a Path which may or may not in fact be a child of this.
     * @return true if child is an exact descendant of this. Ie, if this path is /foo/bar and the child is /foo/bar/baz.
     */
    public boolean isParentOf(Path child) {
        if (child.getPathLength() <= parts.length) {
            return false;
        }

        // Only strictly longer paths get here. Objects.equals calls the child's parent's equals(),
        // so that path's type sets the case rule.
        return Objects.equals(child.getParentPath(), this);
    }

    /**
     * Predicate to determine if this StringPath is an ancestor (not necessarily immediate) of the provided Path.
     *
     * @param child a Path which may or may not in fact be a descendant of this.
     * @return true if the provided path is an exact descendant of this. Ie, if this path is /foo and the child is
     * /foo/bar/baz. Case insensitive.
     *
     * @see #caseSensitive()
     */
    @Override
    public boolean isAncestorOf(Path child) {
        // Strictly longer only: a path is not an ancestor of itself.
        if (child.getPathLength() <= parts.length) {
            return false;
        }

        for (int i = 0; i < parts.length; i++) {
            // Parts are matched with equalsIgnoreCase; the child's extra parts are not looked at.
            if (!parts[i].equalsIgnoreCase(child.getPathComponent(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns this StringPath as the String that can be used by {@link #parse(String)} to parse it back into
     * this StringPath.
     *
     * @return a String version of this StringPath.
     */
    @Override
    public String toString() {
        // The root path gives an empty string, which parse() turns back into the root path.
        if (parts == null || parts.length == 0)
            return "";
        else
            return String.join(PATH_SEPARATOR, parts);
    }

    /**
     * Case-insensitive equality check.
     *
     * @param obj the object to check equality to.
     * @return boolean if other has the same path as this.
     *
     * @see #caseSensitive()
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the joined string forms ignoring case, so any object with a matching toString()
        // is equal, and parts ["a/b"] equal parts ["a", "b"].
        return obj != null && toString().equalsIgnoreCase(obj.toString());
    }

    /**
     * @see #equals(Object) for more details about case sensitivity.
     */
    @Override
    public int hashCode() {
        // Required 'cause @equal(Object)
        return toString().toLowerCase().hashCode();
    }

    /**
     * Compares this path to the specified path, first by number of components, then component by component
     * using a case-insensitive alphanumeric comparison.
     *
     * @param that the path this path will be compared to
     * @return negative integer: before, positive integer: after, 0: equal
     */
    @Override
    public int compareTo(StringPath that) {
        int s1;
        int s2;
        s1 = getPathLength();
        s2 = that.getPathLength();
        // Length decides first: any shorter path sorts before a longer one, e.g. z before a/b.
        // Equal lengths compare part by part.
        if (s1 == s2) {
            for (int i = 0; i < s1; i++) {
                int cmp = Comparators.alphaNumeric(false).compare(getPathComponent(i), that.getPathComponent(i));
                if (cmp != 0)
                    return cmp;
            }
            return 0;
        }
        return Integer.compare(s1, s2);
    }

    /**
     * @return a {@link StringPath} where {@link Object#equals(Object)} and {@link Object#hashCode()} are case sensitive.
     */
    public CaseSensitiveStringPath caseSensitive() {
        // Copies the parts so the case-sensitive path does not share its array with this one.
        return new CaseSensitiveStringPath(Arrays.copyOf(parts, parts.length));
    }

    /**
     * Overrides equality, hashing, ancestry and ordering to respect case. isParentOf is inherited
     * and compares through the child's parent's equals().
     */
    public static class CaseSensitiveStringPath extends StringPath {

        /**
         * Package-private; outside the package, instances come from caseSensitive().
         */
        CaseSensitiveStringPath(String[] parts) {
            super(parts);
        }

        @Override
        public boolean isAncestorOf(Path child) {
            if (child.getPathLength() <= super.parts.length)
                return false;

            for (int i = 0; i < super.parts.length; i++) {
                if (!super.parts[i].equals(child.getPathComponent(i)))
                    return false;
            }

            return true;
        }

        @Override
        public int compareTo(StringPath that) {
            int s1;
            int s2;
            s1 = getPathLength();
            s2 = that.getPathLength();
            if (s1 == s2) {
                for (int i = 0; i < s1; i++) {
                    // Passes true where the base class passes false; otherwise the ordering
                    // matches the inherited one.
                    int cmp = Comparators.alphaNumeric(true).compare(getPathComponent(i), that.getPathComponent(i));
                    if (cmp != 0)
                        return cmp;
                }
                return 0;
            }
            return Integer.compare(s1, s2);
        }

        @Override
        public boolean equals(Object obj) {
            // Exact match of the string forms, so paths differing only in case are unequal here.
            return obj != null && toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            // Required 'cause @equal(Object)
            return toString().hashCode();
        }
    }
}
