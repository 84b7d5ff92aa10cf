package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The current implementation of a TagPath, this
 * object actually holds the path name.
 */
@SuppressWarnings("unused")
public class BasicTagPath extends AbstractTagPath implements Serializable {

    private static final long serialVersionUID = 1337572212489684513L;
    protected static final List<String> EMPTY_LIST = new ArrayList<>(0);
    protected List<String> pathParts;
    protected String source;
    protected Property<?> prop;
    protected transient TagPath parent;

    public static BasicTagPath renameParentFolder(TagPath path, TagPath newParent) {
        String source = path.getSource();

        // Keeps the source and property of the original path; the new parent's components replace
        // the leading ones. Example: A/B/C under X/Y becomes X/Y/C.
        List<String> parts = new ArrayList<>(path.getPathLength());
        for (int i = 0; i < newParent.getPathLength(); i++) {
            parts.add(newParent.getPathComponent(i));
        }
        for (int i = newParent.getPathLength(); i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, parts, path.getProperty());
    }

    /**
     * With a null root the result takes other's source; other must then be non-null.
     */
    public static TagPath append(@Nullable TagPath root, TagPath other) {
        if (root == null) {
            root = new BasicTagPath(other.getSource());
        }
        if (other == null) {
            return root;
        }

        String source = root.getSource();
        // The root's source wins unless blank.
        if (StringUtils.isBlank(source)) {
            source = other.getSource();
        }

        List<String> parts = new ArrayList<>(root.getPathLength() + other.getPathLength());
        for (int i = 0; i < root.getPathLength(); i++) {
            parts.add(root.getPathComponent(i));
        }
        for (int i = 0; i < other.getPathLength(); i++) {
            parts.add(other.getPathComponent(i));
        }

        return new BasicTagPath(source, parts, other.getProperty());
    }

    public static TagPath append(TagPath root, String name) {
        // With a null root the result has no source and a single component.
        return root == null ? new BasicTagPath(null, Arrays.asList(name)) : root.getChildPath(name);
    }

    public static BasicTagPath copy(TagPath path) {
        String source = path.getSource();
        List<String> parts = new ArrayList<>(path.getPathLength());
        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, parts, path.getProperty());
    }

    /**
     * Stops at the end of the path, so an over-long len just truncates; the result has an empty
     * source and no property.
     */
    public static BasicTagPath subPath(TagPath path, int start, int len) {
        final List<String> parts = new ArrayList<>(len);
        for (int i = start; i < start + len && i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath("", parts);
    }

    /**
     * Returns a path relative to the provided parent, using all the segments of the child path
     * that are after the parent path if the parent is an ancestor of the child.
     * <p>
     * If the relationship is not an ancestor/child relationship, an exception will be thrown.
     * <p>
     * Examples:
     * <p>
     * [default]Tank/Pump/Speed becomes Pump/Speed when the parent is [default]Tank
     * <p>
     * [default]Tank/Pump/Speed will throw an exception if the parent is [default]OtherTank
     *
     * @param parent The parent path
     * @param child  The child path. All path segments after the parent path are grabbed.
     * @return A path, without a source, that is relative to the parent path.
     */
    public static BasicTagPath subPath(TagPath parent, TagPath child) {
        if (!parent.isAncestorOf(child)) {
            throw new IllegalArgumentException(String.format("Tag path '%s' is not an ancestor of '%s'", parent, child));
        }

        final List<String> parts = new ArrayList<>();
        for (int i = parent.getPathLength(); i < child.getPathLength(); i++) {
            parts.add(child.getPathComponent(i));
        }

        return new BasicTagPath("", parts, child.getProperty());
    }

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


    /**
     * Non-serializable lists are copied so the path can be serialized; serializable lists are kept
     * by reference, so later changes to them show through.
     */
    protected void setPathParts(List<String> parts) {
        if (parts == null) {
            pathParts = EMPTY_LIST;
        } else if (!(parts instanceof Serializable)) {
            pathParts = new ArrayList<>(parts);
        } else {
            pathParts = parts;
        }
    }

    /**
     * @return the last component of this path.
     */
    @Override
    public String getItemName() {
        return getLastPathComponent();
    }

    @Override
    public String getLastPathComponent() {
        return pathParts.size() > 0 ? pathParts.get(pathParts.size() - 1) : "";
    }

    @Override
    public TagPath getParentPath() {

        // Computed once and cached; a single-component or empty path gets a source-only parent.
        if (parent == null) {
            if (pathParts.size() > 1) {
                parent = new BasicTagPath(source, new ArrayList<String>(pathParts.subList(0, pathParts.size() - 1)));
            } else if (pathParts.size() > 1) {
                return null;
            } else {
                // An empty path also lands here, so its parent is a source-only path too.
                parent = new BasicTagPath(source);
            }
        }

        return parent;
    }

    /**
     * For use by derived classes, does not check for the correct type of parent.
     */
    protected void setParent(TagPath value) {
        parent = value;
    }

    @Override
    public Property<?> getProperty() {
        return prop;
    }

    @Override
    public String getSource() {
        // A null source is reported as empty.
        return source == null ? "" : source;
    }

    @Override
    public String getPathComponent(int i) {
        return pathParts.get(i);
    }

    @Override
    public int getPathLength() {
        return pathParts.size();
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // Shares this path's parts through a view rather than copying, and sets this path as the
        // parent.
        return createDerivedTagPath(this, source, new DerivedList<>(pathParts, nextId), prop);
    }

    protected static TagPath createDerivedTagPath(TagPath parent, String source, List<String> parts, Property<?> prop) {
        BasicTagPath ret = new BasicTagPath(source, parts, prop);
        ret.setParent(parent);
        return ret;
    }

    /**
     * Read-only view of base plus one extra element at the end; changes to base show through.
     */
    private static class DerivedList<E> extends AbstractList<E> implements Serializable {

        /**
         * Transient so it is recomputed lazily in size() after deserialization.
         */
        transient Integer size;
        List<E> base;
        E value;

        public DerivedList(List<E> base, E value) {
            this.base = base;
            this.value = value;
            this.size = base.size() + 1;
        }

        @Override
        public E get(int index) {
            if (index == base.size()) {
                return value;
            } else {
                return base.get(index);
            }
        }

        @Override
        public int size() {
            if (size == null) {
                size = base.size() + 1;
            }
            return size;
        }
    }

}
