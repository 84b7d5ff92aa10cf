package com.garvozo.ignition.common.sqltags.parser;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An object to represent the location of a tag
 */
@Deprecated
public class BasicTagPath extends AbstractTagPath implements Serializable {

    private static final long serialVersionUID = 1337572212489684513L;

    protected static final List<String> EMPTY_LIST = new ArrayList<String>(0);
    protected List<String> pathParts;
    protected String source;
    protected String system;
    protected TagProp prop;

    protected transient TagPath parent;

    /**
     * Returns a path to the same item as the path passed in, but with its leading components replaced by those
     * of newParent.
     *
     */
    public static BasicTagPath renameParentFolder(TagPath path, TagPath newParent) {
        String source = path.getSource();
        String system = path.getSystem();
        List<String> parts = new ArrayList<String>(path.getPathLength());

        // Assumes path is at least as long as newParent; its first newParent.getPathLength()
        // components are dropped. E.g. a/b/c with parent x gives x/b/c.
        for (int i = 0; i < newParent.getPathLength(); i++)
            parts.add(newParent.getPathComponent(i));

        for (int i = newParent.getPathLength(); i < path.getPathLength(); i++)
            parts.add(path.getPathComponent(i));

        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    /**
     * Returns a TagPath representing the concatenation of two TagPaths. The result
     * takes the source and system from the first (falling back to other's where blank) and the property from other.
     *
     * @param root the first path
     * @param other the second path, the path components of this are appended to root
     * @return the concatenated, new paths.
     */
    public static TagPath append(TagPath root, TagPath other) {
        // When root is null, other must be non-null; a result of only source and system is built
        // from other.
        if (root == null)
            root = new BasicTagPath(other.getSource(), other.getSystem());

        if (other == null)
            return root;

        String source = root.getSource();
        String system = root.getSystem();

        if (StringUtils.isBlank(source))
            source = other.getSource();

        if (StringUtils.isBlank(system))
            system = other.getSystem();

        // E.g. root [s]a/b plus other c.Quality gives [s]a/b/c.Quality.
        List<String> parts = new ArrayList<String>(root.getPathLength() + other.getPathLength());

        for (int i = 0; i < root.getPathLength(); i++)
            parts.add(root.getPathComponent(i));

        for (int i = 0; i < other.getPathLength(); i++)
            parts.add(other.getPathComponent(i));

        return new BasicTagPath(source, system, parts, other.getProperty());
    }

    public static TagPath append(TagPath root, String name) {
        return root == null ? new BasicTagPath(null, null, Arrays.asList(name)) : root.getChildPath(name);
    }

    /**
     * Create a deep copy of an existing TagPath, including source, path and property.
     *
     * @param path the TagPath to copy
     * @return a copy of the incoming path
     */
    public static BasicTagPath copy(TagPath path) {
        String source = path.getSource();
        String system = path.getSystem();
        List<String> parts = new ArrayList<String>(path.getPathLength());

        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    /**
     * Returns a "slice" of an existing path: up to len components starting at start, with the same source and system.
     *
     */
    public static BasicTagPath subPath(TagPath path, int start, int len) {
        List<String> parts = new ArrayList<String>(len);

        // Stops at the end of the path, so len may exceed the remaining components; e.g. start 2,
        // len 5 on a path of 3 gives one component.
        for (int i = start; i < start + len && i < path.getPathLength(); i++)
            parts.add(path.getPathComponent(i));

        return new BasicTagPath(path.getSource(), path.getSystem(), parts);
    }

    public BasicTagPath(String source, List<String> pathParts, TagProp prop) {
        this(source, null, pathParts, prop);
    }

    public BasicTagPath(String source, String system, List<String> pathParts, TagProp prop) {
        setPathParts(pathParts);
        this.source = source;
        this.system = system;

        // A null property means the Value property.
        if (prop == null)
            this.prop = TagProp.Value;
        else
            this.prop = prop;
    }

    public BasicTagPath(String source, String system, List<String> pathParts) {
        this(source, system, pathParts, null);
    }

    public BasicTagPath(String source, List<String> pathParts) {
        this(source, null, pathParts);
    }

    public BasicTagPath(String source, String system) {
        this(source, system, EMPTY_LIST);
    }

    public BasicTagPath(String source) {
        this(source, (String) null, EMPTY_LIST);
    }

    /** Stores the incoming list of strings, making a copy
     * if it isn't serializable
     */
    protected void setPathParts(List<String> parts) {
        // A non-serializable list is copied so the path can still be serialized; a serializable
        // list is kept by reference, so later changes to it show here.
        if (parts == null)
            pathParts = EMPTY_LIST;
        else if (!(parts instanceof Serializable))
            pathParts = new ArrayList<String>(parts);
        else
            pathParts = parts;
    }

    /**
     * Same as the last path component.
     */
    @Override
    public String getItemName() {
        return getLastPathComponent();
    }

    @Override
    public String getLastPathComponent() {
        // An empty path has an empty name rather than throwing.
        return pathParts.size() > 0 ? pathParts.get(pathParts.size() - 1) : "";
    }

    @Override
    public TagPath getParentPath() {
        if (parent == null) {
            // A one-component or empty path gets a parent holding only source and system. The
            // parent is cached in a transient field and is rebuilt after deserialization.
            if (pathParts.size() > 1) {
                parent = new BasicTagPath(source, system, new ArrayList(pathParts.subList(0, pathParts.size() - 1)));
            } else if (pathParts.size() > 1) {
                return null;
            } else {
                parent = new BasicTagPath(source, system);
            }
        }

        return parent;
    }

    /** Sets the cached parent path */
    protected void setParent(TagPath value) {
        parent = value;
    }

    /**
     * Returns the property part of this tag path.
     */
    @Override
    public TagProp getProperty() {
        return prop;
    }

    /**
     * Returns true if this path represents a folder vs. an actual tag.
     *
     * @deprecated Always returns false.
     */
    @Deprecated
    public boolean isFolder() {
        return false;
    }

    /**
     * Returns the source part of this tag path, or an empty string if it has none.
     */
    @Override
    public String getSource() {
        return source == null ? "" : source;
    }

    /**
     * Returns the system part of this tag Path
     */
    @Override
    public String getSystem() {
        return system;
    }

    /**
     * Returns the ith component of the path
     * For the case of a path "IcedTea/Tags/Various/MyLinkedTag"
     *
     * getPathComponent(0) = IcedTea
     * getPathComponent(1) = Tags
     * getPathComponent(2) = Various
     * getPathComponent(3) = MyLinkedTag
     */
    @Override
    public String getPathComponent(int i) {
        return pathParts.get(i);
    }

    /**
     * Returns the length of the path, the number of components
     * For the case of a path "IcedTea/Tags/Various/MyLinkedTag"
     *
     * getPathLength() = 4
     *
     * Note that this has nothing to do with the Source of the path, only its place.
     */
    @Override
    public int getPathLength() {
        return pathParts.size();
    }

    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        //Child paths always point at the Value property
        return createDerivedTagPath(this, source, system, new DerivedList<String>(pathParts, nextId), TagProp.Value);
    }

    /** An overridable method to allow extensions of the basic tag path model */
    protected TagPath createDerivedTagPath(TagPath parent, String source, String system, List<String> parts, TagProp prop) {
        // The new path is given this path as its parent, so getParentPath returns it without
        // rebuilding it.
        BasicTagPath ret = new BasicTagPath(source, system, parts, prop);
        ret.setParent(parent);
        return ret;
    }

    /**
     * Read-only list view of base followed by one extra element; changes to base show through.
     */
    private static class DerivedList<E> extends AbstractList<E> implements Serializable {
        List<E> base;
        E value;

        public DerivedList(List<E> base, E value) {
            this.base = base;
            this.value = value;
        }

        @Override
        public E get(int index) {
            // The index equal to base's size is the appended element.
            if (index == base.size())
                return value;

            return base.get(index);
        }

        @Override
        public int size() {
            return base.size() + 1;
        }
    }
}
