package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.Comparators;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Represents a pathable hierarchical structure, consisting of a sequence of identifiers where
 * each string identifier forms either a leaf (not expected to be traversed further) or an intermediate
 * (expected to contain more sub path elements) in the tree structure.
 */
public class StringPath implements Path, Comparable<StringPath> {

    public static final StringPath ROOT = StringPath.of();

    public static final String PATH_SEPARATOR = "/";

    public static final String PATH_RELATIVE = ".";
    public static final String PATH_RELATIVE_UP = "..";

    private final String[] parts;

    public StringPath(String[] parts) {
        // A null array becomes empty, so a null input yields the root path.
        this.parts = parts == null ? new String[0] : parts;
    }

    public String[] getParts() {
        // Returns the internal array itself; changing it changes this path and its hash.
        return parts;
    }

    public static StringPath of(String... parts) {
        return new StringPath(parts);
    }

    /**
     * Returns null for a null or empty tag path, while the overload for the newer TagPath returns
     * ROOT in that case.
     */
    public static StringPath from(TagPath tagPath) {
        if (tagPath != null && tagPath.getPathLength() != 0) {
            String[] parts = new String[tagPath.getPathLength()];
            for (int i = 0; i < tagPath.getPathLength(); i++) {
                parts[i] = tagPath.getPathComponent(i);
            }
            return StringPath.of(parts);
        } else {
            return null;
        }
    }

    public static StringPath from(com.garvozo.ignition.common.tags.model.TagPath tagPath) {
        if (tagPath != null && tagPath.getPathLength() != 0) {
            String[] parts = new String[tagPath.getPathLength()];
            for (int i = 0; i < tagPath.getPathLength(); i++) {
                parts[i] = tagPath.getPathComponent(i);
            }
            return StringPath.of(parts);
        } else {
            return ROOT;
        }
    }

    public static StringPath parse(String text) {
        if (StringUtils.isBlank(text)) {
            return new StringPath(new String[0]);
        } else {
            // Split drops trailing empty strings, so "a/b/" gives two parts, but "/a" gives an
            // empty first part.
            return new StringPath(text.split(StringPath.PATH_SEPARATOR));
        }
    }

    /**
     * Generates a new {@link StringPath} with the supplied parts appended to the {@code parent} StringPath.
     *
     * @param parent  The {@link StringPath} to extend with the supplied subParts.
     * @param subparts Variable length {@link String}[] (can be single {@link String}) denoting parts to append to the end of parent.
     * @return The newly generated {@link StringPath} which is extended form of <code>parent</code>.
     */
    public static StringPath extend(StringPath parent, String... subparts) {

        // A null parent counts as zero length, so the result is just the subparts.
        int size = (parent == null ? 0 : parent.getPathLength()) + subparts.length;
        String[] retParts = new String[size];

        // Copy the parent's elements into the return array.
        int offset = 0;
        if (parent != null && parent.getPathLength() > 0) {
            offset = parent.getPathLength();
            System.arraycopy(parent.parts, 0, retParts, 0, parent.getPathLength());
        }

        // Copy the subparts into the return array, starting at the right offset.
        System.arraycopy(subparts, 0, retParts, offset, subparts.length);

        return new StringPath(retParts);
    }

    /**
     * Generates a new {@link StringPath} with the supplied parts appended to the {@code parent} StringPath.
     *
     * @param parent  The {@link StringPath}
     * @param other A string path to extend parent with.
     * @return The newly generated {@link StringPath} which is extended form of <code>parent</code>,
     * or <code>parent</code> itself if <code>other</code> is null.
     */
    public static StringPath extend(StringPath parent, StringPath other) {
        if (other == null) {
            // Returns parent unchanged, which may be null.
            return parent;
        }

        return extend(parent, other.parts);
    }

    /**
     * Generates a relative path from {@code toRelative} and given {@code root}, as applicable.
     * <p>
     * If {@code root} is the root path, or the two paths are the same, {@code toRelative} is returned unchanged.
     * Otherwise, where {@code toRelative} lies below {@code root}, the result starts with ".", and where the paths
     * diverge, the result starts with one ".." per level of {@code root} left behind.
     * <p>
     * {@code toRelative}={@code A/B/C/D}
     * {@code root}={@code A}
     * returned relativePath= {@code ./B/C/D}.
     * <p>
     * {@code toRelative}={@code A/B/C/D}
     * {@code root}={@code A/E/F}
     * returned relativePath={@code ../../B/C/D}.
     *
     * @param toRelative The {@link StringPath} to make relative to given {@code root}.
     * @param root       The {@link StringPath} to make given {@code toRelative} relative to.
     * @return A relative path, pointing to {@code toRelative} as relative to {@code root}.
     */
    public static StringPath makeRelative(StringPath toRelative, StringPath root) {
        // Throws if either argument is null; a root path of length zero returns toRelative as is.
        if (root.isRoot()) {
            return toRelative;
        }

        for (int i = 0; i < toRelative.getPathLength(); i++) {
            String toRelativeComponent = toRelative.getPathComponent(i);

            // Every component of root matched, so the rest of toRelative lies below root: A/B/C
            // with root A gives ./B/C.
            if (i == root.getPathLength()) {
                return extend(new StringPath(new String[]{PATH_RELATIVE}), toRelative.subPath(i, toRelative.getPathLength() - i));
            } else {
                String rootComponent = root.getPathComponent(i);

                if (!toRelativeComponent.equals(rootComponent)) {
                    // One ".." per unmatched root level: A/B/C/D with root A/E/F diverges at 1 and
                    // gives ../../B/C/D.
                    String[] ups = new String[root.getPathLength() - i];
                    Arrays.fill(ups, PATH_RELATIVE_UP);
                    return extend(new StringPath(ups), toRelative.subPath(i, toRelative.getPathLength() - i));
                }
            }
        }

        // toRelative is an ancestor of root, so climb one ".." per extra level of root.
        if (toRelative.getPathLength() < root.getPathLength()) {
            String[] ups = new String[root.getPathLength() - toRelative.getPathLength()];
            Arrays.fill(ups, PATH_RELATIVE_UP);
            return new StringPath(ups);
        }

        // They are the same path
        return toRelative;
    }

    public static boolean isRelative(StringPath path) {
        // Throws on an empty path, as there is no component zero.
        String firstComponent = path.getPathComponent(0);
        return PATH_RELATIVE.equals(firstComponent) || PATH_RELATIVE_UP.equals(firstComponent);
    }

    /**
     * Resolves leading ".." steps against root, then appends the rest; "../X" with root A/B gives
     * A/X.
     */
    public static StringPath removeRelative(StringPath relative, StringPath root) {

        StringPath currentRoot = root;
        int relativeLength = relative.getPathLength();

        for (int i = 0; i < relativeLength; i++) {
            String currentComponent = relative.getPathComponent(i);
            if (PATH_RELATIVE.equals(currentComponent)) {
                // Everything after the "." is appended to the root reached so far.
                return extend(currentRoot, relative.subPath(i + 1, relativeLength - i - 1));
            } else if (PATH_RELATIVE_UP.equals(currentComponent)) {
                // Each ".." drops one level; more ".." steps than root levels make subPath fail
                // with a negative length.
                currentRoot = currentRoot.subPath(0, currentRoot.getPathLength() - 1);
            } else {
                return extend(currentRoot, relative.subPath(i, relativeLength - i));
            }
        }

        // Reached only when relative is empty or made entirely of ".." steps.
        return relativeLength == 0 ? relative : currentRoot;
    }

    @Override
    public int getPathLength() {
        return this.parts.length;
    }

    /**
     * Drops the first component rather than the last; a one-part path yields ROOT.
     */
    public StringPath subPath() {
        if (this.getPathLength() == 0) {
            throw new IllegalStateException("The specified path does not have sub components.");
        }

        if (this.getPathLength() == 1) {
            return ROOT;
        } else {
            String[] retParts = new String[this.parts.length - 1];
            System.arraycopy(this.parts, 1, retParts, 0, this.parts.length - 1);
            return new StringPath(retParts);
        }
    }

    public StringPath subPath(int start, int len) {
        String[] retParts = new String[len];
        // Throws if start and len reach past the end of this path.
        System.arraycopy(this.parts, start, retParts, 0, len);
        return new StringPath(retParts);
    }

    @Override
    public StringPath getParentPath() {
        // Root has no parent, so null is returned for it.
        return this.getPathLength() > 0 ? this.subPath(0, this.getPathLength() - 1) : null;
    }

    /**
     * Generates a new {@link StringPath} with the supplied parts appended to this StringPath.
     *
     * @param pathParts Variable length String[] (can be single String) denoting parts to append to the end of this StringPath
     * @return The newly generated {@link StringPath} - an extended form of <code>this</code>
     */
    public StringPath getChildPath(String... pathParts) {
        return extend(this, pathParts);
    }

    @Override
    public String getPathComponent(int i) {
        return this.parts[i];
    }

    @Override
    public String getLastPathComponent() {
        return this.parts.length == 0 ? null : this.parts[this.parts.length - 1];
    }

    public boolean isRoot() {
        return getPathLength() == 0;
    }

    public boolean isParentOf(Path child) {
        // A direct child is exactly one level longer; its parent is compared ignoring case through
        // equals.
        if (child.getPathLength() <= this.parts.length) {
            return false;
        } else {
            return Objects.equals(child.getParentPath(), this);
        }
    }

    @Override
    public boolean isAncestorOf(Path child) {
        if (child.getPathLength() <= this.parts.length) {
            return false;
        } else {
            // Compare this to the leading N elements of the child.
            for (int i = 0; i < this.parts.length; i++) {
                // Prefix match ignoring case, matching the case-insensitive equals.
                if (!this.parts[i].equalsIgnoreCase(child.getPathComponent(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public String toString() {
        return this.parts == null || this.parts.length == 0 ? "" : String.join(StringPath.PATH_SEPARATOR, this.parts);
    }

    @Override
    public boolean equals(Object obj) {
        // Any object whose toString matches ignoring case is equal, including other Path types and
        // plain strings.
        return obj != null && this.toString().equalsIgnoreCase(obj.toString());
    }

    @Override
    public int hashCode() {
        // Lowercased so paths equal ignoring case share a hash.
        return this.toString().toLowerCase().hashCode();
    }

    @Override
    public int compareTo(StringPath that) {

        // Shorter paths sort first; same-length paths compare component by component with
        // alphanumeric order.
        int s1 = this.getPathLength();
        int s2 = that.getPathLength();

        if (s1 == s2) {
            for (int i = 0; i < s1; i++) {
                int cmp = Comparators.alphaNumeric(false).compare(this.getPathComponent(i), that.getPathComponent(i));
                if (cmp != 0) {
                    return cmp;
                }
            }

            return 0;
        } else {
            return Integer.compare(s1, s2);
        }
    }

    /**
     * Returns a copy of this path whose comparisons are done case-sensitively.
     */
    public CaseSensitiveStringPath caseSensitive() {
        // The parts are copied, so the new path does not share the array with this one.
        return new CaseSensitiveStringPath(Arrays.copyOf(this.parts, this.parts.length));
    }

    public static class CaseSensitiveStringPath extends StringPath {
        CaseSensitiveStringPath(String[] parts) {
            super(parts);
        }

        @Override
        public boolean isAncestorOf(Path child) {
            if (child.getPathLength() <= super.parts.length) {
                return false;
            } else {
                // Compare this to the leading N elements of the child.
                for (int i = 0; i < super.parts.length; i++) {
                    if (!super.parts[i].equals(child.getPathComponent(i))) {
                        return false;
                    }
                }

                return true;
            }
        }

        @Override
        public int compareTo(StringPath that) {
            int s1 = this.getPathLength();
            int s2 = that.getPathLength();

            if (s1 == s2) {
                for (int i = 0; i < s1; i++) {
                    int cmp = Comparators.alphaNumeric(true).compare(this.getPathComponent(i), that.getPathComponent(i));
                    if (cmp != 0) {
                        return cmp;
                    }
                }

                return 0;
            } else {
                return Integer.compare(s1, s2);
            }
        }

        public record AlignmentResult(CaseSensitiveStringPath alignedPath, boolean hasConflict) {}

        /**
         * Takes over the case of {@code pathToAlignTo} for each leading component that matches it ignoring case.
         * From the first component that is missing or differs, the components of this path are kept as they are.
         * <p>
         * {@code hasConflict} is true only if every component of this path matched.
         */
        public AlignmentResult alignTo(StringPath.CaseSensitiveStringPath pathToAlignTo) {

            String[] parts = new String[this.getPathLength()];
            // Starts true and is cleared on the first divergence, so it stays true only if every
            // component of this path matched.
            boolean hasConflict = true;
            
            int i;
            for (i = 0; i < this.getPathLength(); i++) {
                String pathPart = this.getPathComponent(i);
                // pathToAlignTo is shorter, so the remaining parts of this path are kept as they
                // are.
                if (pathToAlignTo.getPathLength() <= i)  {
                    hasConflict = false;
                    break;
                }

                String testPathPart = pathToAlignTo.getPathComponent(i);
                boolean equalsIgnoreCase = pathPart.equalsIgnoreCase(testPathPart);

                if (!equalsIgnoreCase) {
                    hasConflict = false;
                    break;
                } else {
                    // Takes the casing of pathToAlignTo for a part that matches ignoring case.
                    parts[i] = testPathPart;
                }
            }

            // the paths diverge, so take the remaining parts from this path (keeping their case)
            if (!hasConflict) {

                // Fills from the divergence point, so no slot stays null.
                for (int j = i; j < this.getPathLength(); j++) {
                    parts[j] = this.getPathComponent(j);
                }
            }

            CaseSensitiveStringPath alignedPath = new CaseSensitiveStringPath(parts);
            return new AlignmentResult(alignedPath, hasConflict);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CaseSensitiveStringPath) {
                // Compares parts directly, so case matters between two case-sensitive paths.
                return Arrays.equals(getParts(), ((CaseSensitiveStringPath) obj).getParts());
            }
            // Other objects are compared by exact string form, case included.
            return obj != null && this.toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }
    }
}
