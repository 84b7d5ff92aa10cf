/*
 * Stores a tag path as a source string, a list of component names and an optional property. New
 * paths are built from existing ones without changing them. Static helpers copy, re-parent, join
 * or slice paths by reading components through the TagPath accessors. getChildPath avoids copying:
 * it wraps the current list in a view with one extra name and links the child back to this path as
 * its parent. That link is transient and, like the strings cached by AbstractTagPath, is rebuilt
 * on demand.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class BasicTagPath extends AbstractTagPath implements Serializable {

    private static final long serialVersionUID = 1337572212489684513L;

    /**
     * Shared by every path that has no components, including one built from a null list.
     */
    protected final static List<String> EMPTY_LIST = new ArrayList<>(0);

    // ~ Instance fields ---------------------------------------------

    protected List<String> pathParts;
    protected String source;
    protected Property<?> prop;
    /**
     * Filled lazily by getParentPath or set directly for derived children; because it is
     * transient, it is rebuilt after deserialization.
     */
    protected transient TagPath parent;

    // ~ Static Methods ---------------------------------------------------------------------------------------------------------

    public static BasicTagPath renameParentFolder(TagPath path, TagPath newParent) {
        // Keeps the source and property of path, but takes the leading components from newParent,
        // one for each component newParent has. Example: source s with a, b, c and newParent x, y
        // give s with x, y, c.
        String source = path.getSource();
        List<String> parts = new ArrayList<>(path.getPathLength());

        for (int i = 0; i < newParent.getPathLength(); i++) {
            parts.add(newParent.getPathComponent(i));
        }
        for (int i = newParent.getPathLength(); i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, parts, path.getProperty());
    }

    public static TagPath append(@Nullable TagPath root, TagPath other) {
        // A null root becomes an empty path with other's source, and a blank root source is
        // replaced by other's source; the joined result takes other's property. Example: root p
        // with a, joined to b, c, gives p with a, b, c.
        if (root == null) root = new BasicTagPath(other.getSource());
        if (other == null) return root;
        String source = root.getSource();
        if (StringUtils.isBlank(source)) source = other.getSource();
        List<String> parts = new ArrayList<>(root.getPathLength() + other.getPathLength());
        for (int i = 0; i < root.getPathLength(); i++) parts.add(root.getPathComponent(i));
        for (int i = 0; i < other.getPathLength(); i++) parts.add(other.getPathComponent(i));
        return new BasicTagPath(source, parts, other.getProperty());
    }

    public static TagPath append(TagPath root, String name) {
        // Without a root, the name becomes a single-component path with no source.
        return root == null ? new BasicTagPath(null, Arrays.asList(name)) : root.getChildPath(name);
    }

    /**
     * Builds a fresh ArrayList from the components, so the result shares neither its list nor a
     * parent link with the argument.
     */
    public static BasicTagPath copy(TagPath path) {
        String source = path.getSource();
        List<String> parts = new ArrayList<>(path.getPathLength());
        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, parts, path.getProperty());
    }

    /**
     * Return a subset of the given tagPath starting at the given index and ending at start+len.
     *
     * @param path  the path to copy from.
     * @param start the index to start copying.
     * @param len   the max length for the copy.
     * @return a TagPath copy of the specified region of `path`.
     */
    public static BasicTagPath subPath(TagPath path, int start, int len) {
        // Stops at the end of path, so an oversized len just truncates; the result has an empty
        // source and no property. Example: a, b, c, d with start 1 and len 5 give b, c, d.
        List<String> parts = new ArrayList<>(len);
        for (int i = start; i < start + len && i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath("", parts);
    }

    public static BasicTagPath subPath(TagPath parent, TagPath child) {
        // Returns child's components that follow parent's, with child's property and an empty
        // source. Example: a, b and a, b, c, d give c, d. A non-ancestor, including an equal path,
        // throws IllegalArgumentException.
        if (!parent.isAncestorOf(child))
            throw new IllegalArgumentException(String.format("Tag path '%s' is not an ancestor of '%s'", parent, child));
        List<String> parts = new ArrayList<>();
        for (int i = parent.getPathLength(); i < child.getPathLength(); i++) {
            parts.add(child.getPathComponent(i));
        }
        return new BasicTagPath("", parts, child.getProperty());
    }



    // ~ Constructors -----------------------------------------------

    public BasicTagPath(String source, List<String> pathParts, Property<?> prop) {
        setPathParts(pathParts);
        this.source = source;
        this.prop = prop;
    }

    public BasicTagPath(String source, List<String> pathParts) {
        this(source, pathParts, null);
    }

    public BasicTagPath(String source) {
        this(source, EMPTY_LIST, null);
    }

    protected void setPathParts(List<String> pathParts) {
        // Lists that are not Serializable are copied into an ArrayList so the path can be
        // serialized. Serializable lists, such as the DerivedList from getChildPath, are stored as
        // given. The cache is cleared because the rendered strings and the hash depend on the
        // components.
        if (pathParts == null) {
            this.pathParts = EMPTY_LIST;
        }
        else if (!(pathParts instanceof Serializable)) {
            this.pathParts = new ArrayList<>(pathParts);
        }
        else {
            this.pathParts = pathParts;
        }
        clearCache();
    }

    // ~ Methods ----------------------------------------------------------------------------------------------------------------

    // Path Methods -----------------------------------

    public String getItemName() {
        return getLastPathComponent();
    }

    public String getLastPathComponent() {
        // A zero-length path reports an empty string here and as its item name.
        return !pathParts.isEmpty() ? pathParts.get(pathParts.size() - 1) : "";
    }

    public TagPath getParentPath() {
        // Drops the last component and the property but keeps the source; a path with one or no
        // components gets an empty path with the same source.
        if (parent == null) {
            if (pathParts.size() > 1) {
                parent = new BasicTagPath(source, new ArrayList<>(pathParts.subList(0, pathParts.size() - 1)));
            }
            else {
                parent = new BasicTagPath(source);
            }
        }

        return parent;
    }

    protected void setParent(TagPath parent) {
        this.parent = parent;
        clearCache();
    }

    /**
     * Gets the property represented by this path, or null if none was set.
     */
    public Property<?> getProperty() {
        return prop;
    }

    public String getSource() {
        // A null source is reported as an empty string, so the full rendered path then has no
        // bracketed source.
        return source == null ? "" : source;
    }

    public String getPathComponent(int i) {
        return pathParts.get(i);
    }

    public int getPathLength() {
        return pathParts.size();
    }

    public TagPath getChildPath(String nextId) {
        // The child keeps this path's source and property, and its component list is a view over
        // this path's list rather than a copy.
        return BasicTagPath.createDerivedTagPath(this, source, new DerivedList<>(pathParts, nextId), prop);
    }

    protected static TagPath createDerivedTagPath(TagPath parent, String source, List<String> parts, Property<?> prop) {
        BasicTagPath ret = new BasicTagPath(source, parts, prop);
        ret.setParent(parent);
        return ret;
    }


    // ~ Static helper classes --------------------------------------------------------------------------------------------------

    // A list view of a base list with one extra value appended at the end
    private static class DerivedList<E> extends AbstractList<E> implements Serializable {
        transient Integer size;
        List<E> base;
        E value;

        public DerivedList(List<E> base, E value) {
            this.base = base;
            this.value = value;
            // Cached at construction; the transient field comes back null after deserialization,
            // and size() recomputes it then.
            this.size = base.size() + 1;
        }

        public E get(int index) {
            if (index == base.size()) {
                return value;
            }
            else {
                return base.get(index);
            }
        }

        public int size() {
            if (this.size == null) {
                this.size = base.size() + 1;
            }
            return this.size;
        }

    }

}
